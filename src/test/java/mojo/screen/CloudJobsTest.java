package mojo.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import mojo.EventListener;
import mojo.NativeBridge;
import net.brinevio.host.Device;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * J7 scores, J8 profile, J9 news: the cloud jobs. Nothing answers at CloudClient.serverUrl (a port
 * of this machine nobody listens on), so each request is signed and sent, fails, and ends in the
 * screen's failure message with the session marked expired.
 */
public class CloudJobsTest extends Device {

    @After
    public void end() throws InterruptedException {
        stop();
    }

    /** Starts the program and waits until the main menu's news refresh has failed. */
    private static CloudClient startMenu() throws Exception {
        // as at a fresh start: nothing refreshed or synced, no session (an earlier program in this JVM leaves them)
        DailyRewardScreen.INSTANCE.lastRefreshTime = 0;
        DailyRewardScreen.lastSyncTime = 0;
        if (CloudClient.instance != null) {
            CloudClient.instance.sessionToken = null;
            CloudClient.instance.sessionExpiry = 0;
        }
        start();
        waitFor(app.game.MainMenu.class, 300);
        waitUntil(() -> CloudClient.instance.sessionExpiry == 1, 150);
        assertEquals(1, CloudClient.instance.sessionExpiry); // expired: log in again first
        return CloudClient.instance;
    }

    @Test
    public void scoresTryTheLoginAndShowTheFailure() throws Exception {
        CloudClient client = startMenu();
        tap(1140, 88); // SCORES
        assertTrue(waitFor(FacebookLeaderboard.class, 10) instanceof FacebookLeaderboard);
        assertTrue(waitUntil(() -> texts().contains("Connection Failed"), 150));
        assertFalse(client.isLoggedIn());
    }

    @Test
    @Config(qualifiers = "+dpad") // a TV: text is typed into the program's own InputDialog
    public void aNewProfileNameIsSentAndRefusedWhenTheServerCannotBeReached() throws Exception {
        CloudClient client = startMenu();
        // a session kept from an earlier login, as the save restores it
        client.sessionToken = "s1";
        client.sessionExpiry = 0;
        client.userName = "Agent";
        tap(1140, 136); // OPTIONS
        tap(1196, 681); // Profile
        assertTrue(waitFor(ProfileScreen.class, 10) instanceof ProfileScreen);
        waitFrames(2);
        assertTrue(texts().contains("Agent"));
        tap(100, 90); // the name field
        assertTrue(NativeBridge.app.dialog instanceof InputDialog);
        key("X");
        tap(1236, 681); // OK
        assertTrue(waitUntil(() -> texts().contains("This username is not available"), 60));
        assertEquals("Agent", client.userName);
        assertFalse(client.isLoggedIn());
    }

    @Test
    public void newsAreRefreshedAtMostOnceADay() throws Exception {
        CloudClient client = startMenu(); // the menu asked for the news, which need the login
        DailyRewardScreen news = DailyRewardScreen.INSTANCE;
        long first = news.lastRefreshTime;
        assertTrue(first > 0);

        AtomicInteger failures = new AtomicInteger();
        client.addListener((EventListener) (type, source, data) -> failures.addAndGet(type == 1 ? 1 : 0));
        tap(1140, 136); // OPTIONS
        key("BACK"); // the menu again, the same day: no request
        waitFrames(30);
        assertEquals(0, failures.get());
        assertEquals(first, news.lastRefreshTime);

        news.lastRefreshTime -= 86400000L; // a day later
        tap(1140, 136);
        key("BACK");
        waitUntil(() -> failures.get() != 0, 150);
        assertEquals(1, failures.get());
    }

    /** A news list as the cloud delivers it: one unseen entry with a picture of this app's own. */
    private static AccountEntry[] newsList(String picture) {
        AccountEntry entry = new AccountEntry();
        entry.title = "News";
        entry.body = "Body";
        entry.imageKey = picture;
        return new AccountEntry[] {entry};
    }

    /** Taps the news item of the main menu and waits until its screen has loaded the entries. */
    private static void openNews() throws Exception {
        mojo.Bounds item = ((mojo.ui.Widget) get(app.game.MainMenu.instance, "newsItem")).getBounds();
        tap(item.x + item.width / 2, item.y + item.height / 2);
        assertTrue(waitFor(DailyRewardScreen.class, 10) instanceof DailyRewardScreen);
        assertTrue(waitUntil(() -> !DailyRewardScreen.INSTANCE.isOverlayShown(), 60));
    }

    @Test
    public void aLaterNewsListLoadsThePicturesOfItsEntries() throws Exception {
        CloudClient client = startMenu();
        DailyRewardScreen news = DailyRewardScreen.INSTANCE;
        AccountEntry[] first = newsList("img/news.png");
        frames(() -> news.handleEvent(CloudClient.EVENT_NEWS_LIST, client, first));
        openNews();
        assertNotNull(first[0].image);
        key("BACK");

        AccountEntry[] next = newsList("img/signin.png"); // the next day's list
        frames(() -> news.handleEvent(CloudClient.EVENT_NEWS_LIST, client, next));
        openNews();
        assertNotNull(next[0].image);
    }
}
