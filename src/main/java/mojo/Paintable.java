package mojo;

/**
 * Subclasses supply render(); this class holds no state.
 */
public abstract class Paintable {
    public abstract void render();
}
