package mojo;

/**
 * Root of the engine's objects. Each one can be queued as a task (run) and can listen to a
 * dispatcher (handleEvent); both do nothing until a subclass overrides them.
 */
public class Base implements Runnable, EventListener {

    /**
     * The localised form of text. The program carries one language, so this is text itself.
     */
    public static String NLS(String text) {
        return text;
    }

    /**
     * The localised form of every entry, likewise the array itself.
     */
    public static String[] NLS(String[] texts) {
        return texts;
    }

    @Override
    public void run() {
    }

    @Override
    public void handleEvent(int type, Object source, Object data) {
    }
}
