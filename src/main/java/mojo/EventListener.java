package mojo;

/**
 * Receives the events an EventDispatcher sends: type, the dispatcher, and the event's data.
 */
public interface EventListener {
    void handleEvent(int type, Object source, Object data);
}
