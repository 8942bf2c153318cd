package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import mojo.ArrayUtils;
import mojo.NativeBridge;
import mojo.ui.MessagePanel;
import mojo.ui.Widget;
import mojo.util.DataBuffer;

import org.junit.Test;

/**
 * J3: the options set the music and sound volumes by slider and by their min/max icons, and (TV
 * feature on) overscan; Back saves and returns. J5: restore purchases asks the billing service and
 * its message closes when the service answers. J6: ABOUT (shown when the help feature is off)
 * lists the data's lines. J11: Back returns from each.
 */
public class OptionsTest extends MenuSteps {
    @Test
    public void optionsSetVolumesAndOverscanRestorePurchasesAndAboutShowsItsLines() throws Exception {
        feature(12, true);
        feature(14, false);
        MainMenu menu = menu();
        press(3);
        assertSame(OptionsScreen.instance, NativeBridge.app.screen);

        press(8); // music min
        assertEquals(0, ArrayUtils.getVolume(0));
        press(7); // music max
        assertEquals(100, ArrayUtils.getVolume(0));
        press(6); // sounds min
        assertEquals(0, ArrayUtils.getVolume(1));
        Widget slider = (Widget) get(OptionsScreen.instance, "soundSlider");
        drag(slider.x, slider.y + slider.height / 2, slider.x + slider.width / 2, slider.y + slider.height / 2);
        int sounds = ArrayUtils.getVolume(1);
        assertTrue(sounds > 0 && sounds < 100);

        assertFalse(NativeBridge.app.hasFlag(128));
        press(12);
        assertTrue(NativeBridge.app.hasFlag(128));

        press(11);
        MessagePanel message = (MessagePanel) get(OptionsScreen.instance, "overlay");
        assertEquals("Restoring Purchases...", message.text);
        waitFrames(10);
        assertNotSame(message, get(OptionsScreen.instance, "panel"));

        // Back saves the settings: the overscan flag is in the progress record
        key("BACK");
        assertSame(menu, NativeBridge.app.screen);
        waitFrames(2);
        DataBuffer saved = new SaveStore().load(0);
        saved.readByte();
        saved.readByte();
        assertTrue((saved.readShort() & 128) != 0);
        assertEquals(sounds, ArrayUtils.getVolume(1));

        press(4); // ABOUT
        assertSame(mojo.screen.MenuScreen.INSTANCE, NativeBridge.app.screen);
        assertTrue(texts().toString(), shows("BRINEVIO DEFENSE") && shows("Privacy Policy"));
        key("BACK");
        assertSame(menu, NativeBridge.app.screen);
        stop();
    }
}
