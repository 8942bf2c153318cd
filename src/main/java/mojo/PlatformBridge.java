package mojo;

import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * The platform side of the game thread's life: the sound pool every Sound plays through is made
 * at start, paused and resumed with the game and released at shutdown.
 */
public final class PlatformBridge {
    public static PlatformBridge instance;
    static SoundPool pool;

    public static void start() {
        instance = new PlatformBridge();
        if (pool == null) {
            pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()).build();
        }
    }

    public static void resume() {
        pool.autoResume();
    }

    public static void pause() {
        pool.autoPause();
    }

    public static void shutdown() {
        pool.release();
        pool = null;
    }

    /**
     * Runs before each frame; sound needs nothing from it.
     */
    public void update() {
    }
}
