package net.brinevio.defense;

/**
 * Set when the store broadcasts that purchases changed (UpdateReceiver); the activity takes it
 * on resume and looks for purchases again.
 */
public final class IapState {
    public static volatile boolean updateReceived;
}
