package app.game;

/**
 * Whether the game is played with a gamepad: on a TV or SHIELD device with the gamepad feature
 * (set by GameApp.checkUnlocks).
 */
public final class GamepadSupport {
    public static boolean enabled;
}
