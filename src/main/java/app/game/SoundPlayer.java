/*
 * Plays one manifest sound, picked by the index read from the stream, and drops repeats that come
 * too soon after the last play.
 */
package app.game;

import mojo.ArrayUtils;
import mojo.DataReader;
import mojo.Manifest;
import mojo.PoolableNode;
import mojo.Sound;

public final class SoundPlayer extends PoolableNode {
    private int soundIndex;
    private Sound sound;
    private int lastTime;

    public final void update() {
        // skip calls that come within 4 ticks of the last play
        int delta = Math.abs(GameApp.time - lastTime);
        if (delta < 4)
            return;
        lastTime = GameApp.time;
        sound.play();
    }

    @Override
    public final void readFrom(DataReader reader) {
        soundIndex = reader.readShort();
        sound = ArrayUtils.createSound(1, Manifest.sounds[soundIndex]);
    }
}
