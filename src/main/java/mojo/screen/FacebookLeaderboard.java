/*
 * Leaderboard screen driven by the cloud client. On show it logs in, sends any pending score for
 * the current mode, then requests the board; each step reruns loadBoard from the client's event
 * until the list arrives and becomes rows. A Profile button opens the profile screen. When this
 * screen returns, a changed user name is patched into the current user's row instead of reloading.
 */
package mojo.screen;

import mojo.ArrayUtils;
import mojo.NativeBridge;
import mojo.ui.WidgetGroup;

public final class FacebookLeaderboard extends LeaderboardBase {
    public static final FacebookLeaderboard instance = new FacebookLeaderboard();

    @Override
    protected final void buildButtons(WidgetGroup target) {
        addDefaultButton(target);
        addCaptionButton(target, 2, NLS("Profile"), null);
    }

    @Override
    protected final void select(int index) {
        // Choosing a different tab reloads the board for the new mode.
        if (this.mode == index) return;

        this.mode = index;

        NativeBridge.onAction();
        
        loadBoard();
        NativeBridge.screens.refresh();
    }
    
    private String pendingName;

    @Override
    protected final void onItemSelected(int id) {
        switch (id) {
        case 1:
            goBack();
            break;
        case 2:
            NativeBridge.onAction();
            // Remembered so that onShow, on return from the profile screen, can tell whether the
            // name changed.
            pendingName = CloudClient.instance.userName;
            NativeBridge.show(ProfileScreen.INSTANCE);
            break;
        default:
            break;
        }
    }
    
    private void loadBoard() {
        CloudClient client = CloudClient.instance;

        // When not logged in, it calls login, and EVENT_LOGGED_IN calls loadBoard again.
        if (!client.isLoggedIn()) {
            showMessage(NLS("Connecting..."), true);
            client.login();
            return;
        }

        // When the flag is on, a pending score is sent before the board is fetched, and
        // EVENT_SCORE_SENT reruns loadBoard.
        if (NativeBridge.isEnabled(Engine.sendScoresFlag)) {
            if (CloudClient.hasPendingScore(mode)) {
                showMessage(NLS("Sending Score..."), true);
                client.flushPendingScore(mode);
                return;
            }
        }
        
        showMessage(NLS("Retrieving Data..."), true);
        client.requestLeaderboard(mode, scope, pageSize);
    }
    
    @Override
    public final void onShow() {
        super.onShow();
        if (ArrayUtils.isOnline()) {
            CloudClient cc = CloudClient.instance;

            // Listens only while shown; onHide removes the listener.
            cc.addListener(this);

            // Returning from the profile screen triggers no reload.
            if (pendingName != null) {
                String name = cc.userName;
                if (!ArrayUtils.areEqual(name, pendingName)) {
                    ScoreEntry[] rows = this.config.rows;
                    for (int i = 0; i < rows.length; i++) {
                        ScoreEntry row = rows[i];
                        if (row.isCurrentUser) {
                            row.name = name;
                            this.buildRows(rows);
                        }
                    }
                }

                pendingName = null;
            } else {
                loadBoard();
            }
            return;
        }
        
        showMessage(NLS("Connection Failed"), false);
    }

    @Override
    public final void onHide() {
        CloudClient.instance.removeListener(this);
        super.onHide();
    }

    @Override
    public final void handleEvent(int type, Object src, Object data) {
        // The base class handles tab clicks and the overlay first.
        if (super.onChildEvent(type, src, data)) {
            return;
        }

        if (src == CloudClient.instance) {
            switch (type) {
            case CloudClient.EVENT_ERROR:
            case CloudClient.EVENT_SCORE_ERROR:
            case CloudClient.EVENT_LEADERBOARD_ERROR:
                showMessage(NLS("Connection Failed"), false);
                break;
            case CloudClient.EVENT_LOGGED_IN:
            case CloudClient.EVENT_SCORE_SENT:
                loadBoard();
                return;
            case CloudClient.EVENT_LEADERBOARD_LIST:
                hideOverlay();
                buildRows((ScoreEntry[])data);
                break;
            default:
                break;
            }
            return;
        }

        super.handleEvent(type, src, data);
    }
}
