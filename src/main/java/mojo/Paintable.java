package mojo;

/**
 * Subclasses supply release(); this class holds no state.
 */
public abstract class Paintable {
    public abstract void release();
}
