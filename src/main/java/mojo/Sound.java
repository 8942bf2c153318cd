package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.io.IOException;

/**
 * A sound file of the assets played on a volume channel (0 music, 1 sounds; see
 * ArrayUtils.getVolume). In the "game" data (type 6) it is the channel byte and the file name.
 */
public final class Sound extends PoolableNode {
    private int channel;
    private String path;
    /**
     * The pool the sound was loaded into and its id there; a new pool loads it again.
     */
    private SoundPool loadedIn;
    private int soundId;

    public Sound() {
    }

    Sound(int channel, String path) {
        this.channel = channel;
        this.path = path;
        load();
    }

    @Override
    public void readFrom(DataReader reader) {
        channel = reader.readByte();
        path = reader.readString();
        load();
    }

    private void load() {
        loadedIn = PlatformBridge.pool;
        try (AssetFileDescriptor file = ArrayUtils.activity.getAssets().openFd(path)) {
            soundId = PlatformBridge.pool.load(file, 1);
        } catch (IOException e) {
            ArrayUtils.logError("sound " + path, e);
        }
    }

    /**
     * Plays the sound once at its channel's volume.
     */
    public void play() {
        if (loadedIn != PlatformBridge.pool) {
            load();
        }
        float volume = ArrayUtils.getVolume(channel) / 100f;
        PlatformBridge.pool.play(soundId, volume, volume, 1, 0, 1f);
    }
}
