package mojo.play;

/**
 * One achievement of the game: its games-service id, the value that completes it and the
 * progress reached, in percent.
 */
public final class Sprite {
    public String id;
    public int steps;
    public int progress;
}
