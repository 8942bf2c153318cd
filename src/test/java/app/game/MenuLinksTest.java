package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import mojo.NativeBridge;
import mojo.screen.CarouselScreen;

import net.brinevio.host.BillingStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The main menu's ways out: J6 HELP opens the help page in the browser, and MORE GAMES (its feature
 * on) shows the games carousel, whose centre item opens its store page. J4: on a device without
 * the Play Store's billing service, UPGRADES says "Service Unavailable". J11: Back returns.
 */
public class MenuLinksTest extends MenuSteps {
    @Test
    public void helpAndMoreGamesOpenLinksAndTheStoreNeedsTheBillingService() throws Exception {
        start();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeService(new ComponentName("com.android.vending", BillingStandIn.class.getName()));
        MainMenu menu = (MainMenu) waitFor(MainMenu.class, 300);
        waitFrames(2);
        ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());

        press(6); // HELP
        waitFrames(1);
        Intent help = device.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.studio.example/defense/help/", help.getDataString());

        press(5); // MORE GAMES
        assertSame(CarouselScreen.INSTANCE, NativeBridge.app.screen);
        waitFrames(2);
        assertTrue(texts().toString(), shows("BRINEVIO DEFENSE"));
        tap(640, 300);
        waitFrames(1);
        assertEquals("market://details?id=net.brinevio.defense", device.getNextStartedActivity().getDataString());
        key("BACK");
        assertSame(menu, NativeBridge.app.screen);

        press(7); // UPGRADES
        waitFrames(5);
        assertTrue(texts().toString(), shows("Service Unavailable"));
        key("BACK");
        assertSame(menu, NativeBridge.app.screen);
        stop();
    }
}
