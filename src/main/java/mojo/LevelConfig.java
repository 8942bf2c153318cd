package mojo;

/**
 * A config of the assets that the game switches on and off: MainMenu loads the overlay config
 * (kind 0) once, and GameApp.loadCounters turns it on while the coin counter is above 0. What
 * the config holds is not read anywhere in the program, so loading reads nothing and switching
 * only records the state.
 */
public final class LevelConfig {
    public final int kind;
    public final String name;
    public boolean active;

    LevelConfig(int kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public void load() {
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }
}
