package mojo.play;

import mojo.EventDispatcher;

/**
 * The game's side of the online games service: sign-in, achievements, leaderboards and one saved
 * game. Events: 1 signed out, 2 sign-in failed (signInState tells why), 3 signed in, 4 the saved
 * game is empty or unreadable, 5 the saved game was read (data: a mojo.games.Result).
 */
public abstract class GamesBase extends EventDispatcher {
    /**
     * The game's achievements and leaderboards.
     */
    public static GameServices services;

    /**
     * Capability n is bit 1 << n: 2 leaderboards, 3 achievements, 4 saved game, 6 sign-out.
     */
    public int capabilities;

    /**
     * 1 signed in, 2 failed, 3 cancelled or signed out.
     */
    public int signInState;

    public abstract boolean isSignedIn();

    public abstract void connect();

    public abstract void signOut();

    public abstract void showAchievements();

    public abstract void showAllLeaderboards();

    public abstract void showLeaderboard(String leaderboardId);

    public abstract void submitScore(String leaderboardId, long score);

    /**
     * steps is the value reached, percent the same in percent of the achievement.
     */
    public abstract void updateAchievement(String id, int steps, int percent);

    public abstract void saveSnapshot(byte[] data, int length);

    public abstract void loadSnapshot();

    public final boolean supports(int capability) {
        return (capabilities & 1 << capability) != 0;
    }

    public final boolean hasScope(int capability) {
        return supports(capability);
    }

    public final boolean hasAchievement(int capability) {
        return supports(capability);
    }

    public final int getStatus() {
        return signInState;
    }

    public final void signIn() {
        connect();
    }

    public final void requestData() {
        loadSnapshot();
    }

    public final void saveData(byte[] data, int length) {
        saveSnapshot(data, length);
    }

    public final void showLeaderboards() {
        showAllLeaderboards();
    }

    /**
     * Shows the leaderboard whose flags are given.
     */
    public final void showLeaderboard(int flags) {
        for (SnapshotRecord board : services.leaderboards) {
            if (board.flags == flags) {
                showLeaderboard(board.id);
                return;
            }
        }
    }

    /**
     * Submits score to every leaderboard of the game.
     */
    public final void submitScore(long score) {
        for (SnapshotRecord board : services.leaderboards) {
            submitScore(board.id, score);
        }
    }

    /**
     * Achievement index has reached value; only a rise in its percentage is sent on.
     */
    public final void setProgress(int index, int value) {
        Sprite item = services.items[index];
        int percent = value * 100 / item.steps;
        if (percent > item.progress) {
            item.progress = percent;
            updateAchievement(item.id, value, percent);
        }
    }

    public final void reportProgress(int index, int value) {
        setProgress(index, value);
    }
}
