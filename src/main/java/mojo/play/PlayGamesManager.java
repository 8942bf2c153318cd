/*
 * Drives Google Play Games sign-in and the calls that need it. connect posts run to the UI thread.
 * run checks Play services availability, then starts a sign-in task whose listeners lead to
 * onSignedIn or setStatus. onSignedIn builds the per-account clients and, when the services have
 * achievements, loads them before marking the manager signed in. The fields signedIn, connecting
 * and signInState hold the outcome, and the leaderboard, achievement, snapshot and sign-out calls
 * first pass isReady. Results reach the game as DispatchTask events: 3 for signed in, 2 from
 * setStatus, 1 from resetState, and 4 or 5 from snapshot loads.
 */
package mojo.play;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.p;
import com.google.android.gms.common.d_2;
import com.google.android.gms.common.internal.m;
import com.google.android.gms.common.internal.n;
import com.google.android.gms.games.e_2;
import com.google.android.gms.games.f_2;
import com.google.android.gms.games.j;
import com.google.android.gms.games.q;
import com.google.android.gms.games.r;
import com.google.android.gms.games.s;
import com.google.android.gms.games.x;
import com.google.android.gms.games.y;

import java.util.HashMap;

import mojo.AppConfig;
import mojo.ArrayUtils;
import mojo.Base;
import mojo.util.DispatchTask;

public final class PlayGamesManager extends GamesBase implements Runnable {

    /**
     * Request codes: onActivityResult acts on RC_SIGN_IN and DISPLAY_UI_REQUEST_CODE, while the
     * resolution code is only given to the services error dialog in run.
     */
    static final int SERVICES_RESOLUTION_REQUEST = 29441;
    static final int RC_SIGN_IN = 29442;
    static final int DISPLAY_UI_REQUEST_CODE = 29443;

    /**
     * Created lazily by getInstance; onSignedIn, onAchievementsLoaded and the snapshot read
     * listeners dispatch through this static reference rather than through their owner.
     */
    static PlayGamesManager instance;

    /**
     * signInClient is set in run and the other clients in onSignedIn. setStatus and resetState
     * null the sign-in, achievements and leaderboards clients but leave snapshotsClient and
     * gamesClient set.
     */
    com.google.android.gms.games.a_2 achievementsClient;
    j leaderboardsClient;
    q snapshotsClient;
    f_2 gamesClient;
    com.google.android.gms.auth.api.signin.b_2 signInClient;
    /**
     * Holds only achievements whose id matched a Sprite in services.items during
     * onAchievementsLoaded; updateAchievement ignores any id missing here.
     */
    private final HashMap<String, com.google.android.gms.games.a.a_2> achievementProgress = new HashMap<>();
    /**
     * True only after onSignedIn or onAchievementsLoaded completes; every failure or reset path
     * sets it back to false.
     */
    private boolean signedIn;
    /**
     * Set by connect before run is posted, so repeated connect calls while a sign-in is in flight
     * do nothing.
     */
    private boolean connecting;
    /**
     * Localized once on the first connect and handed to every SnapshotWriteListener.
     */
    private String snapshotName;

    /**
     * Both the interactive sign-in intent and the Games UI intents are started here, always after
     * AppConfig.prepareForResult.
     */
    static void launchForResult(Intent intent, int requestId) {
        AppConfig.prepareForResult();
        ArrayUtils.activity.startActivityForResult(intent, requestId);
    }

    public static PlayGamesManager getInstance() {
        if (instance == null) {
            instance = new PlayGamesManager();
            instance.capabilities = 93;
        }
        return instance;
    }

    public static void initialize() {
    }

    /**
     * Same clearing as setStatus, but signInState is always 3 and the event is 1, not 2. Sign-out,
     * isReady and a 10001 result from a Games UI screen all lead here.
     */
    private void resetState() {
        signInClient = null;
        achievementsClient = null;
        leaderboardsClient = null;
        signInState = 3;
        signedIn = false;
        connecting = false;
        DispatchTask.dispatchEventLater(this, 1, null);
    }

    /**
     * The flag is checked first, so p.a(activity).b() is consulted only while signed in. A null
     * from it clears all sign-in state and dispatches event 1, and the caller then returns without
     * acting.
     */
    private boolean isReady() {
        if (!signedIn) return false;
        if (p.a(ArrayUtils.activity).b() == null) {
            resetState();
            return false;
        }
        return true;
    }

    /**
     * Request codes other than RC_SIGN_IN and DISPLAY_UI_REQUEST_CODE, including
     * SERVICES_RESOLUTION_REQUEST, are ignored.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // A null extracted result is treated as failure status 2 without reading any status
            // code.
            com.google.android.gms.auth.api.signin.c result = com.google.android.gms.auth.api.a_2.h.a(data);
            if (result != null) {
                // Success needs both result.a.c() true and a non-null account; if either is
                // missing, the status code from result.a() decides the failure status.
                if (result.a.c()) {
                    GoogleSignInAccount signInAccount = result.b;
                    if (signInAccount != null) {
                        onSignedIn(signInAccount);
                        return;
                    }
                }
                int statusCode = result.a().g;
                // 12501 gives status 3, the same status the cancel listeners set; any other code
                // gives status 2.
                if (statusCode == 12501)
                    setStatus(3);
                else {
                    setStatus(2);
                }
            } else {
                setStatus(2);
            }
        } else if (requestCode == DISPLAY_UI_REQUEST_CODE) {
            // Other result codes from a leaderboard or achievement screen leave the sign-in state
            // untouched.
            if (resultCode == 10001) {
                resetState();
            }
        }
    }

    /**
     * Reached from SignInListener or from onActivityResult under RC_SIGN_IN. The four clients are
     * stored before anything else because the achievement load below and every later call read
     * them from the fields.
     */
    protected final void onSignedIn(GoogleSignInAccount signInAccount) {
        gamesClient = e_2.d(ArrayUtils.activity, signInAccount);
        snapshotsClient = e_2.c(ArrayUtils.activity, signInAccount);
        achievementsClient = e_2.a(ArrayUtils.activity, signInAccount);
        leaderboardsClient = e_2.b(ArrayUtils.activity, signInAccount);
        gamesClient.a(ArrayUtils.rootView);
        gamesClient.a();
        // When services is null or has no achievements, sign-in completes at once below. Otherwise
        // it completes later, in onAchievementsLoaded or in one of the three listeners' setStatus
        // calls. The load task is created on a new thread, so those callbacks may arrive off the
        // UI thread.
        if (services != null && services.hasAchievements()) {
            new Thread(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // Load achievements
                            com.google.android.gms.b.f task = com.google.android.gms.games.internal.j.b(
                                    e_2.g.a(achievementsClient.h), com.google.android.gms.games.a_2.a);
                            task.a(new AchievementsLoadListener(PlayGamesManager.this));
                            task.a(new AchievementsErrorListener(PlayGamesManager.this));
                            task.a(new CancelListener(PlayGamesManager.this));
                        }
                    }
            ).start();
        } else {
            // The same completion steps as the end of onAchievementsLoaded; event 3 is also what
            // connect sends when already signed in.
            signInState = 1;
            signedIn = true;
            connecting = false;
            DispatchTask.dispatchEventLater(instance, 3, null);
        }
    }

    /**
     * Copies each achievement's progress onto the Sprite with the same id, keeps the achievement
     * for later updateAchievement calls, and then marks sign-in complete.
     */
    protected final void onAchievementsLoaded(com.google.android.gms.games.a.b_2 buffer) {
        com.google.android.gms.games.a.a_2 achievement;
        int type, totalSteps, currentSteps, state, progress;
        String id;
        Sprite[] achivements;
        for (int iA = 0, lA = buffer.a(), iB, lB; iA < lA; iA++) {
            achievement = buffer.b(iA);
            id = achievement.b();
            type = achievement.c();
            state = achievement.k();
            progress = 0;
            // Type 1 gives step progress in percent with integer division: 3 of 8 steps gives
            // 37. Other types give 100 for state 0 and 0 otherwise.
            if (type == 1) {
                currentSteps = achievement.l();
                totalSteps = achievement.h();
                // Assumes totalSteps is non-zero; a zero here throws ArithmeticException and the
                // loop stops.
                progress = currentSteps * 100 / totalSteps;
            } else {
                if (state == 0) progress = 100;
            }
            Sprite sprite = null;
            achivements = services.items;
            // Linear search by id. sprite is reset to null after each miss, so it is non-null only
            // on a match. Achievements with no matching Sprite get no progress and are not stored
            // in achievementProgress.
            for (iB = 0, lB = achivements.length; iB < lB; iB++) {
                sprite = achivements[iB];
                if (ArrayUtils.areEqual(id, sprite.id)) {
                    break;
                }
                sprite = null;
            }
            if (sprite != null) {
                sprite.progress = progress;
                achievementProgress.put(id, achievement);
            }
        }
        // Runs only after the whole buffer is processed, so every matched Sprite has its progress
        // before event 3 goes out.
        signInState = 1;
        signedIn = true;
        connecting = false;
        DispatchTask.dispatchEventLater(instance, 3, null);
    }

    @Override
    public final void showLeaderboard(final String leaderboardId) {
        if (!isReady()) {
            return;
        }
        // The returned intent is launched with DISPLAY_UI_REQUEST_CODE so onActivityResult can
        // react to a 10001 result. Errors from the task or thrown while building it are only
        // logged.
        try {
            com.google.android.gms.b.f task = leaderboardsClient.a(new x(leaderboardId));
            task.a(new com.google.android.gms.b.d() {
                @Override
                public final void a(Object intent) {
                    launchForResult((Intent) intent, DISPLAY_UI_REQUEST_CODE);
                }
            });
            task.a(new com.google.android.gms.b.c() {
                @Override
                public final void a(Exception ex) {
                    ArrayUtils.logException(ex);
                }
            });
        } catch (Exception ex) {
            ArrayUtils.logException(ex);
        }
    }

    @Override
    public final void updateAchievement(final String id, final int progressSteps, int absoluteProgress) {
        if (!isReady()) {
            return;
        }
        com.google.android.gms.games.a.a_2 achievement = achievementProgress.get(id);
        // An id never loaded, or loaded but not matched to a Sprite, is dropped silently.
        if (achievement == null) return;
        try {
            // Type 1 is the stepped kind, as in onAchievementsLoaded, and passes progressSteps
            // along. Other types call the two-argument form only when absoluteProgress is exactly
            // 100, so 99 or 101 does nothing.
            boolean incremental = achievement.c() == 1;
            if (incremental)
                e_2.g.a(achievementsClient.h, id, progressSteps);
            else if (absoluteProgress == 100)
                e_2.g.a(achievementsClient.h, id);
        } catch (Exception e) {
            ArrayUtils.logException(e);
        }
    }

    @Override
    public final void submitScore(String leaderboardId, long score) {
        if (!isReady()) {
            return;
        }
        try {
            // Nothing is attached to the call's outcome; only exceptions thrown during the call
            // itself reach the catch.
            leaderboardsClient.b(new y(leaderboardId, score));
        } catch (Exception ex) {
            ArrayUtils.logException(ex);
        }
    }

    @Override
    public final void saveSnapshot(byte[] data, int length) {
        if (!isReady()) {
            return;
        }
        // Trims the buffer to the payload: a 4096-byte array with length 1200 becomes a new
        // 1200-byte array. This runs outside the try, so a length above data.length makes
        // arraycopy throw, and a negative length makes the allocation throw.
        if (length != data.length) {
            byte[] ndata = new byte[length];
            System.arraycopy(data, 0, ndata, 0, length);
            data = ndata;
        }
        try {
            // Save and load both use the fixed id "1", so there is a single save slot; save passes
            // true as the second argument and load passes false.
            String saveId = "1";
            com.google.android.gms.b.f<q.a_2<com.google.android.gms.games.g.a_2>> task = snapshotsClient.a(saveId, true);
            // The current snapshotName is captured now, so a later change to the field does not
            // affect this write.
            task.a(new SnapshotWriteListener(this, data, snapshotName));
            task.a(new IgnoreErrorListener(this));
        } catch (Exception ex) {
            ArrayUtils.logException(ex);
        }
    }

    @Override
    public final boolean isSignedIn() {
        return signedIn;
    }

    @Override
    public final void connect() {
        // When already signed in, event 3 is sent synchronously through dispatchEvent rather than
        // later.
        if (signedIn) {
            dispatchEvent(3, null);
        } else if (!connecting) {
            connecting = true;

            if (snapshotName == null) {
                snapshotName = Base.NLS("Game Progress");
            }

            // Every path through run ends in setStatus, a sign-in task or, through the listeners,
            // onSignedIn, and these paths are what clear connecting again.
            ArrayUtils.activity.runOnUiThread(this);
        }
    }

    /**
     * Shared failure path for the listeners and onActivityResult. It stores the given status, 2 or
     * 3 at every call here, in signInState and dispatches event 2.
     */
    protected final void setStatus(int status) {
        signInClient = null;
        achievementsClient = null;
        leaderboardsClient = null;
        signInState = status;
        signedIn = false;
        connecting = false;
        DispatchTask.dispatchEventLater(this, 2, null);
    }

    @Override
    public final void signOut() {
        if (!isReady()) {
            return;
        }
        // The sign-in client's fields go to internal.h.a and the result to m.a, and state is reset
        // at once without waiting on any outcome. If either call throws, resetState is skipped and
        // the manager stays signed in.
        try {
            com.google.android.gms.auth.api.signin.b_2 client = signInClient;
            m.a(com.google.android.gms.auth.api.signin.internal.h.a(client.h, client.b,
                    client.a() == com.google.android.gms.auth.api.signin.b_2.b_3.c));
            resetState();
        } catch (Exception ex) {
            ArrayUtils.logException(ex);
        }
    }

    @Override
    public final void showAllLeaderboards() {
        if (!isReady()) {
            return;
        }
        try {
            // Same pattern as showLeaderboard, but built from an s instance with no leaderboard
            // id.
            com.google.android.gms.b.f task = leaderboardsClient.a(new s());
            task.a(new com.google.android.gms.b.d() {
                @Override
                public final void a(Object intent) {
                    launchForResult((Intent) intent, DISPLAY_UI_REQUEST_CODE);
                }
            });
            task.a(new com.google.android.gms.b.c() {
                @Override
                public final void a(Exception ex) {
                    ArrayUtils.logException(ex);
                }
            });
        } catch (Exception ex) {
            ArrayUtils.logException(ex);
        }
    }

    @Override
    public final void showAchievements() {
        if (!isReady()) {
            return;
        }
        try {
            // Same pattern as showLeaderboard, through achievementsClient with an r instance.
            com.google.android.gms.b.f task = achievementsClient.a(new r());
            task.a(new com.google.android.gms.b.d() {
                @Override
                public final void a(Object intent) {
                    launchForResult((Intent) intent, DISPLAY_UI_REQUEST_CODE);
                }
            });
            task.a(new com.google.android.gms.b.c() {
                @Override
                public final void a(Exception ex) {
                    ArrayUtils.logException(ex);
                }
            });
        } catch (Exception ex) {
            ArrayUtils.logException(ex);
        }
    }

    @Override
    public final void loadSnapshot() {
        if (!isReady()) {
            return;
        }
        try {
            String loadId = "1";
            // SnapshotReadListener dispatches event 5 with the bytes or event 4 without them; a
            // failed open reaches event 4 through SnapshotReadErrorListener.
            com.google.android.gms.b.f<q.a_2<com.google.android.gms.games.g.a_2>> task = snapshotsClient.a(loadId, false);
            task.a(new SnapshotReadListener(this));
            task.a(new SnapshotReadErrorListener(this));
        } catch (Exception ex) {
            ArrayUtils.logException(ex);
        }
    }

    @Override
    public final void run() {
        d_2 apiAvailability = d_2.a();
        int code = apiAvailability.a(ArrayUtils.activity);
        // Any non-zero availability code fails with status 2 before a dialog is shown. The
        // AlertDialog is the fallback when no resolution dialog is returned.
        if (code != 0) {
            setStatus(2);
            Dialog dlg = apiAvailability.a(ArrayUtils.activity, code, SERVICES_RESOLUTION_REQUEST,
                    (DialogInterface.OnCancelListener) null);
            if (dlg != null) {
                dlg.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ArrayUtils.activity);
                builder.setTitle("Google Play Services");
                builder.setMessage("Can't connect to Google Play services.");
                builder.setNeutralButton("OK", null);
                builder.show();
            }
            return;
        }
        // Create the client used to sign in.
        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.g)
                .a(com.google.android.gms.drive.b_2.c).b();
        // Kept in a field because SignInListener builds its interactive intent from it and signOut
        // uses it later.
        signInClient = new com.google.android.gms.auth.api.signin.b_2(ArrayUtils.activity, n.a(gso));
        com.google.android.gms.auth.api.signin.b_2 client = signInClient;
        com.google.android.gms.b.f task = m.a(com.google.android.gms.auth.api.signin.internal.h.a(client.h, client.b,
                client.d, client.a() == com.google.android.gms.auth.api.signin.b_2.b_3.c),
                com.google.android.gms.auth.api.signin.b_2.a);
        // SignInListener either completes sign-in or launches the interactive intent;
        // SignInCancelListener sets status 3.
        task.a(ArrayUtils.activity, new SignInListener(this));
        task.a(new SignInCancelListener(this));
    }
}
