package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.NativeBridge;
import mojo.ui.MessagePanel;
import mojo.ui.Widget;

import org.junit.Test;

/**
 * J4: the store from UPGRADES and from a level's UNLOCK link. A buy asks the billing service, which
 * answers unpaid: "Purchase Failed", and nothing is granted. An owned product shows UNLOCKED and
 * cannot be bought. J11: Back returns to the screen before.
 */
public class StoreTest extends MenuSteps {
    @Test
    public void buyingUnpaidFailsAndGrantsNothingAndOwnedProductsCannotBeBought() throws Exception {
        MainMenu menu = menu();
        press(7);
        StoreScreen store = (StoreScreen) waitFor(StoreScreen.class, 10);
        waitFrames(10);
        assertTrue(texts().toString(), shows("ALL MODULES") && shows("BUY"));
        press(2);
        MessagePanel message = (MessagePanel) get(store, "overlay");
        assertEquals("Requesting Purchase...", message.text);
        waitFrames(10);
        assertTrue(texts().toString(), shows("Purchase Failed"));
        assertEquals(0, StoreScreen.ownedMask);
        tap(640, 300); // the message closes
        assertNotSame(message, get(store, "panel"));
        key("BACK");
        assertSame(menu, NativeBridge.app.screen);

        // with the Missile Module owned: the Laser Turret's UNLOCK link opens the store at the Laser Module
        StoreScreen.ownedMask = 1 << 2;
        GameActivity game = enterLevelFromMenu();
        int laser = unitType(u -> u.extraFlags == 3);
        tapTile(2, 5);
        tapItem((laser << 8) + 15);
        Widget info = (Widget) get(game, "buildMenu");
        tap(info.x + info.width / 2, info.y + info.height - 12);
        assertSame(store, waitFor(StoreScreen.class, 10));
        waitFrames(10);
        assertTrue(texts().toString(), shows("LASER MODULE") && !shows("UNLOCKED"));
        Widget buy = (Widget) get(store, "buyButton");
        assertTrue(buy.isEnabled());

        // the next one, owned: UNLOCKED, and neither the BUY button nor the select key buys it
        key("DPAD_RIGHT");
        waitFrames(10);
        assertTrue(texts().toString(), shows("MISSILE MODULE") && shows("UNLOCKED"));
        assertFalse(buy.isEnabled());
        tapWidget(buy);
        key("DPAD_CENTER");
        assertNotSame(get(store, "overlay"), get(store, "panel"));
        key("BACK");
        assertSame(game, NativeBridge.app.screen);
        stop();
    }
}
