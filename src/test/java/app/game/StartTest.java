package app.game;

import static org.junit.Assert.assertTrue;

import java.util.List;

import net.brinevio.host.Device;

import org.junit.Test;

/** J1: MainActivity starts, the splash loads the assets in steps, and the main menu shows. */
public class StartTest extends Device {
    @Test
    public void startShowsTheMainMenuWithItsButtons() throws Exception {
        start();
        assertTrue(waitFor(MainMenu.class, 300) instanceof MainMenu);
        waitFrames(2);
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.contains("START") && texts.contains("OPTIONS") && texts.contains("UPGRADES"));
        assertTrue(MenuScreen2.alienScreen != null);
        stop();
    }
}
