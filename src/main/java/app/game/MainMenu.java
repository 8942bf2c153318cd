/*
 * Builds the main menu's buttons, sends their actions to other screens, and links the menu to two
 * event sources: the daily news feed and the games sign-in service. A news event 1 adds the news
 * entry, or changes its icon, and the entry is opened through action 8. Games events 1 to 3 keep
 * shell flag 32 in step with sign-in; buildButtons reads that flag back so that onShown can sign
 * in again by itself. Pressing the games button sets scorePending, and the score is only submitted
 * on a later sign-in event 3. Presses outside the focused panel hit-test the dancing-alien
 * backdrop owned by MenuScreen2.
 */
package app.game;

import mojo.ArrayUtils;
import mojo.Image;
import mojo.LevelConfig;
import mojo.Manifest;
import mojo.NativeBridge;
import mojo.PoolableNode;
import mojo.Config;
import mojo.Graphics;
import mojo.play.GamesBase;
import mojo.screen.AccountEntry;
import mojo.screen.CarouselScreen;
import mojo.screen.CloudClient;
import mojo.screen.DailyRewardScreen;
import mojo.screen.Engine;
import mojo.screen.FacebookLeaderboard;
import mojo.screen.GamesScreen;
import mojo.screen.LinesItem;
import mojo.screen.MenuScreen;
import mojo.screen.Screen;
import mojo.ui.ImageWidget;
import mojo.ui.Layout;
import mojo.ui.StackPanel;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;

// Builds and drives the in-game main menu page.

public final class MainMenu extends Screen {

    /**
     * Set by the constructor, so MenuScreen2 can compare the current screen or a listener against
     * this menu; a later construction replaces it.
     */
    public static MainMenu instance;

    /**
     * Null until the first news event 1 from DailyRewardScreen builds the entry; later events only
     * swap its icon.
     */
    private StackPanel newsItem;

    /**
     * Assigned by createGamesButton, called from buildButtons, and from a sign-in event 3 when the
     * field is still null.
     */
    private Widget gamesButton;

    /**
     * Set by openGames and consumed on a later games-service event 3, which submits the score
     * and opens the games screen.
     */
    private boolean scorePending;

    /**
     * Overwritten in buildButtons with shell flag 32. onShown clears it when it starts the one
     * automatic sign-in.
     */
    private boolean firstRun = true;

    public MainMenu() {
        instance = this;
        setTitle("/menu");
    }

    /**
     * The button carries action 9, which onItemSelected routes to openGames.
     */
    private void createGamesButton(WidgetGroup host) {
        gamesButton = addIndexedButton(
                host, 9, null, Image.get(40), Graphics.alphaColor(204));
    }

    /**
     * Only reached through action 8, which needs newsItem to exist.
     */
    private void openNews() {
        ((ImageWidget) newsItem.getChild(0)).image = Image.get(43);
        // Image 43 is set just above. A later news event 1 puts image 42 back, so the entry's icon
        // follows the feed's events.
        GameApp.instance.showScreen(DailyRewardScreen.INSTANCE);
    }

    private void openGames() {
        // The flag is set before the signed-in check. So even when only the dialog appears, a
        // later event 3 still submits the score and opens the games screen.
        scorePending = true;
        GamesBase games = ArrayUtils.getGames();
        if (games.isSignedIn()) {
            GamesScreen.launch(this);
        } else {
            // Line set 259 supplies the dialog's subtitle and message as its first two lines.
            String[] labels = LinesItem.getLines(259);
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.subtitle = labels[0];
            dialog.message = labels[1];
            NativeBridge.shell.showDialog(dialog);
        }
    }

    /**
     * Reports progress 7 only when signed in and holding achievement 3, with the count capped at
     * 100; for example, 3 dancing aliens report 3 and 130 would report 100.
     */
    private static void reportAlienCount() {
        GamesBase games = ArrayUtils.getGames();
        if (games != null && games.isSignedIn()) {
            if (games.hasAchievement(3)) {
                int value = Math.min(MenuScreen2.alienScreen.count, 100);
                games.reportProgress(7, value);
            }
        }
    }

    /**
     * The news feed is only touched with feature 13. Without a cloud client the feed is refreshed
     * locally on every show. With a client, a network request is made only once a day has passed
     * since the later of the last refresh and the last sync.
     */
    @Override
    public final void onShow() {
        super.onShow();
        if (!ArrayUtils.hasFeature(13)) {
            return;
        }
        DailyRewardScreen news = DailyRewardScreen.INSTANCE;
        CloudClient client = CloudClient.instance;
        if (client == null) {
            news.refreshLocal();
            return;
        }
        // Example: last = 1 000 000 ms and now = 87 500 000 ms give 86 500 s, which is at least 86
        // 400, so a refresh starts. A now of 50 000 000 ms gives 49 000 s and nothing happens.
        long last = Math.max(news.lastRefreshTime, DailyRewardScreen.getLastSyncTime());
        long now = ArrayUtils.now();
        // Refresh the news at most once a day.
        if ((now - last) / 1000L >= 86400L) {
            // When offline, lastRefreshTime is left unchanged, so the next show tries the network
            // again.
            if (!ArrayUtils.isConnected()) {
                news.refreshLocal();
            } else {
                // The time is recorded before the request or login starts, so the next attempt
                // waits a day whatever the outcome.
                news.lastRefreshTime = now;
                // Removing before adding keeps repeated shows from registering the news screen
                // more than once.
                client.removeListener(news);
                client.addListener(news);
                if (client.isLoggedIn()) {
                    client.requestNews();
                } else {
                    // When not logged in, a login is started instead, and no news request is sent
                    // in this pass.
                    client.login();
                }
            }
        }
    }

    /**
     * Buttons appear in the order they are added; each tag is the action number handled later.
     */
    @Override
    public final void buildContent(WidgetGroup host) {
        addButton(host, this, 1, NLS("START"));
        addButton(host, this, 2, NLS("SCORES"));
        addButton(host, this, 3, NLS("OPTIONS"));
        addButton(host, this, 7, NLS("UPGRADES"));
        if (ArrayUtils.hasFeature(13)) {
            addButton(host, this, 5, NLS("MORE GAMES"));
        }
        // The non-short-circuit & evaluates both checks. HELP (action 6, a web page) is chosen
        // only with feature 14 and an English default tag; otherwise ABOUT (action 4) is used.
        boolean website = ArrayUtils.hasFeature(14) & ArrayUtils.matchesLocale("en", Config.defaultTag);
        addButton(host, this, website ? 6 : 4, NLS(website ? "HELP" : "ABOUT"));
        // EXIT stands in for the back button, which MenuScreen2.addBackButton omits under the same
        // shieldEnabled flag.
        if (GameApp.shieldEnabled) {
            addButton(host, this, 10, NLS("EXIT"));
        }
        setContent(host);
    }

    @Override
    public final void onCommand(int action) {
        // Action 11 opens the news item only once newsItem exists. Otherwise it goes to the
        // superclass.
        if (action == 11 && newsItem != null) {
            onItemSelected(8);
            return;
        }
        // Action 10 plays the backdrop pulse instead of reaching the superclass. Every other
        // action, including 11 while newsItem is null, is passed up.
        if (action == 10) {
            MenuScreen2.alienScreen.playPulse();
        } else {
            super.onCommand(action);
        }
    }

    @Override
    public final void buildButtons(WidgetGroup host) {
        // firstRun is therefore true only when a sign-in event 3 set flag 32 and no later event 1
        // or 2 cleared it.
        firstRun = NativeBridge.shell.hasFlag(32);
        createGamesButton(host);
    }

    @Override
    public final void onPress(int x, int y) {
        // Hit-testing happens only while the panel has no focus and the backdrop is active, and it
        // covers only the first count targets. The panel always receives the press afterwards.
        if (!panel.hasFocus()) {
            ShooterScene alienScreen = MenuScreen2.alienScreen;
            if (alienScreen.active) {
                for (int idx = 0; idx < alienScreen.count; idx++) {
                    alienScreen.targets[idx].checkHit(x, y);
                }
            }
        }
        panel.onPress(x, y);
    }

    @Override
    public final void onRelease(int x, int y) {
        // Any release while the panel has no focus plays the backdrop pulse.
        if (!panel.hasFocus()) {
            MenuScreen2.alienScreen.playPulse();
        }
        panel.onRelease(x, y);
    }

    @Override
    public final void createPanel() {
        super.createPanel();
        // Registering here sends news events 1 and 2 into handleEvent. The overlay config is
        // loaded once from manifest path 5 and kept on the app; counters are reloaded on every
        // panel creation.
        DailyRewardScreen.INSTANCE.addListener(this);
        GameApp app = GameApp.instance;
        if (app.overlay == null) {
            LevelConfig config = ArrayUtils.loadConfig(0, Manifest.paths[5]);
            config.load();
            app.overlay = config;
        }
        app.loadCounters();
    }

    /**
     * Removing before adding leaves this menu registered once, however often signIn runs; its
     * events arrive in handleEvent.
     */
    protected final void signIn() {
        GamesBase games = ArrayUtils.getGames();
        games.removeListener(this);
        games.addListener(this);
        games.signIn();
    }

    @Override
    public final void handleEvent(int event, Object source, Object data) {
        // Events are dispatched by source: news screen, games service, overlay, and anything else
        // goes to the superclass.
        if (source == DailyRewardScreen.INSTANCE) {
            if (event == 1) {
                Image icon = Image.get(42);
                StackPanel entry = newsItem;
                if (entry == null) {
                    entry = Engine.buildTextItem(null, icon, -1, 1, 3);
                    // Id 8 matches the action number through which openNews is reached.
                    entry.setId(8);
                    entry.addListener(this);
                    // With feature 12, an anchored icon built from image 7 at position 5 is
                    // attached to the entry.
                    if (ArrayUtils.hasFeature(12)) {
                        MenuScreen2.addHeader(panel, entry, 5, 7);
                    }
                    newsItem = entry;
                    panel.add(entry);
                    Layout.place(entry, 0, 0, NativeBridge.screenWidth, NativeBridge.screenHeight);
                } else {
                    ((ImageWidget) entry.getChild(0)).image = icon;
                }
            } else if (event == 2) {
                MenuScreen2.handleAccount((AccountEntry) data);
            }
            return;
        }
        if (source == ArrayUtils.getGames()) {
            hideOverlay();
            // Event 3 records sign-in in flag 32, and only one branch runs. If the games button is
            // missing it is created first, and a pending score waits for the next event 3.
            if (event == 3) {
                NativeBridge.shell.setFlag(32, true);
                if (!ArrayUtils.getGames().hasAchievement(0)) {
                    // Without achievement 0, bit 0x40 of unlockMask is set and the games button and
                    // score steps are skipped.
                    GameApp.unlockMask |= 0x40;
                } else if (gamesButton == null) {
                    createGamesButton(panel);
                    Layout.place(gamesButton, 0, 0,
                            NativeBridge.screenWidth, NativeBridge.screenHeight);
                } else if (scorePending) {
                    scorePending = false;
                    reportAlienCount();
                    GameScene scene = GameScene.instance;
                    GamesBase games = ArrayUtils.getGames();
                    // The games screen opens whether or not the score could be submitted.
                    if (games != null && games.isSignedIn()) {
                        games.submitScore(scene.totalScore);
                        scene.updateAchievements(0);
                    }
                    GamesScreen.launch(this);
                }
                // The cloud save loads on every event 3, whichever branch ran.
                GameApp.instance.loadCloudSave();
            } else if (event == 2) {
                // Event 2 clears flag 32 only at status 3, while event 1 always clears it; either
                // way the next build will not sign in automatically.
                if (ArrayUtils.getGames().getStatus() == 3) {
                    NativeBridge.shell.setFlag(32, false);
                }
            } else if (event == 1) {
                NativeBridge.shell.setFlag(32, false);
            }
            return;
        }
        if (source == overlay) {
            hideOverlay();
            return;
        }
        super.handleEvent(event, source, data);
    }

    @Override
    public final void onItemSelected(int action) {
        // The shell is flushed before every action, including numbers no case matches, which then
        // do nothing.
        NativeBridge.shell.flush();
        switch (action) {
            case 1:
                // With no levels reached, the game starts through startLevel(0) and returns here,
                // instead of showing the game scene directly.
                if (GameScene.instance.reachedLevels == 0) {
                    GameScene.instance.parent = this;
                    GameScene.startLevel(0);
                } else {
                    GameApp.instance.showScreen(GameScene.instance);
                }
                break;

            case 2:
                // The leaderboard page is expanded before its screen is shown.
                FacebookLeaderboard.instance.expandPage();
                GameApp.instance.showScreen(FacebookLeaderboard.instance);
                break;

            case 3:
                GameApp.instance.showScreen(OptionsScreen.instance);
                break;

            case 4:
                GameApp.instance.showScreen(MenuScreen.INSTANCE);
                break;

            case 5:
                GameApp.instance.showScreen(CarouselScreen.INSTANCE);
                break;

            case 6:
                ArrayUtils.openUrl("http://www.studio.example/defense/help/");
                break;

            case 7:
                // Pool slot 247 must hold a StoreScreen, or the cast fails.
                GameApp.instance.showScreen(
                        (StoreScreen) PoolableNode.pool[247]);
                break;

            case 8:
                openNews();
                break;

            case 9:
                openGames();
                break;
        }
    }

    @Override
    public final void onShown() {
        // With no games service nothing happens. The first show with firstRun set starts sign-in
        // and skips the progress report; each later show reports the alien count.
        if (ArrayUtils.getGames() == null) {
            return;
        }
        if (firstRun) {
            firstRun = false;
            signIn();
            return;
        }
        reportAlienCount();
    }
}
