package app.game;

import mojo.NativeBridge;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;

/**
 * What the menu job tests do as a player does: the main menu reached from the start, taps on a
 * screen's buttons by their ids, and the progress read again as at the next start.
 */
abstract class MenuSteps extends LevelSteps {
    /**
     * Forgets the progress held in memory and reads it from the save slots again with the start's
     * own last loading step (GameApp.loadAssets step 6), on the game thread, as the next start of
     * the program does. (A new process cannot be had inside this one: the engine's loaders keep
     * static state, so the program cannot be started twice in one JVM.)
     */
    static void loadProgressAsAtStart() throws Exception {
        frames(() -> {
            GameScene scene = GameScene.instance;
            scene.reachedLevels = scene.totalScore = scene.bonusScore = 0;
            StoreScreen.ownedMask = 0;
            try {
                set(scene, mojo.screen.Screen.class, "panel", null);
                set(GameApp.instance, GameApp.class, "loadStep", 6);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            GameApp.ready = false;
            GameApp.instance.loadAssets();
        });
    }

    static void set(Object o, Class<?> c, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Taps the button with this id on the dialog, or else the screen, now shown. */
    static void press(int id) throws Exception {
        NativeBridge app = NativeBridge.app;
        Widget w = find((Widget) get(app.dialog != null ? app.dialog : app.screen, "panel"), id);
        if (w == null) {
            throw new AssertionError("no button " + id + " on " + app.screen);
        }
        tapWidget(w);
    }

    private static Widget find(Widget w, int id) {
        if (w.getId() == id && w.isFocusable() && w.isVisible()) {
            return w;
        }
        if (w instanceof WidgetGroup) {
            WidgetGroup g = (WidgetGroup) w;
            for (int k = 0; k < g.size(); k++) {
                Widget found = find(g.getChild(k), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** From the main menu: START enters the level reached, whose briefing is then ended. */
    static GameActivity enterLevelFromMenu() throws Exception {
        press(1);
        GameActivity game = (GameActivity) waitFor(GameActivity.class, 60);
        waitFrames(30);
        key("BACK"); // ends the briefing
        return game;
    }

    static boolean shows(String text) {
        return texts().contains(text);
    }
}
