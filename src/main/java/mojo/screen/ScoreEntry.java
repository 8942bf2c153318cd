/*
 * Holds one leaderboard row: name, uid, zero-based rank, score and a flag for the viewer.
 */
package mojo.screen;

public final class ScoreEntry {
    public String name;
    public String uid;
    public int rank;
    public int score;
    public boolean isCurrentUser;
}
