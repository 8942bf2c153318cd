package mojo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import mojo.iap.billing.BillingPurchaseService;
import mojo.play.PlayGamesManager;
import net.brinevio.defense.IapState;

/**
 * The game's Android activity, with the start-up and lifecycle state the engine reads.
 */
public class AppConfig extends Activity {
    /**
     * The state the game is given while the activity is paused.
     */
    public static int pausedState;

    /**
     * Set once the activity has built its view; surface changes before then are ignored.
     */
    public static boolean ready;

    /**
     * Use 1280x720 when no listed resolution fits the screen.
     */
    public static boolean defaultTo720p;

    /**
     * True from prepareForResult until the started activity's result has come back.
     */
    public static boolean awaitingResult;

    /**
     * Called before starting an activity for a result.
     */
    public static void prepareForResult() {
        awaitingResult = true;
    }

    /**
     * Installs the game (ArrayUtils.app, set by the subclass before this runs) under all its
     * names and shows its view, which starts the game once its surface exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayUtils.activity = this;
        NativeBridge game = ArrayUtils.nativeBridge = ArrayUtils.app;
        NativeBridge.app = NativeBridge.engine = NativeBridge.instance = NativeBridge.navigator = game;
        NativeBridge.runtime = NativeBridge.screens = NativeBridge.shell = NativeBridge.sound = game;
        NativeBridge.canvas = NativeBridge.manager = game;
        SDK.apiLevel = Build.VERSION.SDK_INT;
        SDK.compat = new SDK.Compat();
        FrameLayout root = new FrameLayout(this);
        root.addView(new GameView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        ArrayUtils.rootView = root;
        ready = true;
    }

    /**
     * The game pauses with the activity; onResume lets the surface start it again.
     */
    @Override
    protected void onPause() {
        ArrayUtils.gameView.pauseIfRunning();
        super.onPause();
    }

    /**
     * Results of the Play Games screens (29442 sign-in, 29443 achievements and leaderboards) and
     * of the store's buy screen (0x7401).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        awaitingResult = false;
        if (requestCode == 29442 || requestCode == 29443) {
            PlayGamesManager.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 0x7401) {
            BillingPurchaseService.handleBuyResult(data);
        }
    }

    /**
     * When the store said purchases changed while the game was away, they are looked up again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ArrayUtils.gameView.resizeIfReady();
        if (IapState.updateReceived) {
            IapState.updateReceived = false;
            BillingPurchaseService.processPending();
        }
    }

    @Override
    protected void onDestroy() {
        ArrayUtils.gameView.exit();
        BillingPurchaseService.disconnect();
        super.onDestroy();
    }
}
