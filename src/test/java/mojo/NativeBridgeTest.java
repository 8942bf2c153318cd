/*
 * Probe activities write their hooks into one shared log, and the test drives NativeBridge's
 * screen calls and compares the log with the order expected. Game is a NativeBridge whose abstract
 * methods do nothing, so only the navigation code runs; setUp installs it as both app and
 * navigator and clears the log before each test.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/**
 * Navigation between activities: which hooks run, in which order, and where back leads.
 */
public class NativeBridgeTest {

    /**
     * Static and shared by all probes; setUp clears it.
     */
    static final StringBuilder log = new StringBuilder();

    /** Records its hooks as "+name" (enter), "-name" (leave) and "*name" (dialog closed). */
    static final class Probe extends Activity {
        final String name;

        Probe(String name) {
            this.name = name;
        }

        @Override
        public void onShow() {
            log.append('+').append(name);
        }

        @Override
        public void onHide() {
            log.append('-').append(name);
        }

        @Override
        public void onDialogClosed() {
            log.append('*').append(name);
        }
    }

    static class Game extends NativeBridge {
        public PoolableNode createSerializable(int type) { return null; }
        public void setFlag(int flag, boolean on) { }
        public boolean hasFlag(int flag) { return false; }
        public void updateAspect() { }
        public boolean loadAssets() { return true; }
        public void startMenu() { }
        public void playClick() { }
        public void handleEvent(int type, Object source, Object data) { }
    }

    private final Game game = new Game();

    @Before
    public void setUp() {
        NativeBridge.app = NativeBridge.navigator = game;
        log.setLength(0);
    }

    @Test
    public void showPushBackAndReplaceRunLeaveThenEnter() {
        Probe menu = new Probe("M"), options = new Probe("O"), profile = new Probe("P"), dialog = new Probe("D");
        game.setRoot(menu);
        int owner = NativeBridge.currentOwner;
        game.showScreen(options);
        // Each showScreen raises currentOwner by one.
        assertEquals(owner + 1, NativeBridge.currentOwner);
        game.replaceScreen(profile);
        game.showDialog(dialog);
        dialog.goBack();
        profile.goBack();
        // Traced: M enters; showScreen leaves M and enters O; replaceScreen leaves O and enters P;
        // the dialog enters without P leaving; closing the dialog leaves D and runs P's dialog
        // hook; P's back leaves P and enters M, skipping the replaced O.
        assertEquals("+M-M+O-O+P+D-D*P-P+M", log.toString());
        assertSame(menu, game.getScreen());

        // push leaves the parent to the caller and may show the current activity again
        log.setLength(0);
        // push does not set the parent, so the test sets it for goBack to return to the menu.
        options.parent = menu;
        game.push(options);
        game.push(options);
        options.goBack();
        // The second push of options leaves and enters it again.
        assertEquals("-M+O-O+O-O+M", log.toString());
    }
}
