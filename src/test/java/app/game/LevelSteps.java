package app.game;

import mojo.ui.Widget;

import net.brinevio.host.Device;

/**
 * What the level job tests do as a player does: START from the main menu (no level reached yet,
 * so straight into level one), taps on map tiles and on the bottom bar's items.
 */
abstract class LevelSteps extends Device {
    /** Starts the program and waits for the main menu. */
    static MainMenu menu() throws Exception {
        start();
        MainMenu menu = (MainMenu) waitFor(MainMenu.class, 300);
        waitFrames(2);
        return menu;
    }

    /** Starts the program and taps START; returns the level, its briefing up. */
    static GameActivity enterLevel() throws Exception {
        menu();
        tap(1100, 40);
        GameActivity game = (GameActivity) waitFor(GameActivity.class, 100);
        waitFrames(2);
        return game;
    }

    /** Taps the centre of map tile (col, row), then lets 10 frames pass so the next tap is no double tap. */
    static void tapTile(int col, int row) throws Exception {
        tap(col * 60 + 30 - (GameActivity.scrollX >> 16), row * 60 + 30 - (GameActivity.scrollY >> 16));
        waitFrames(10);
    }

    static int tile(int col, int row) {
        return GameActivity.level.indexOf(col, row);
    }

    static void tapWidget(Widget w) throws Exception {
        tap(w.x + w.width / 2, w.y + w.height / 2);
    }

    /** The items of the bottom bar now shown, the page arrows at either end included. */
    static java.util.List<StatusIcon> items() throws Exception {
        MenuScreen view = GameActivity.instance.currentView;
        java.util.List<StatusIcon> out = new java.util.ArrayList<>();
        StatusIcon[] items = (StatusIcon[]) get(view, "items");
        for (int i = 0, n = (Integer) get(view, "count"); i < n; i++) {
            out.add(items[i]);
        }
        for (String edge : new String[] {"leftItem", "rightItem"}) {
            if (get(view, edge) != null) {
                out.add((StatusIcon) get(view, edge));
            }
        }
        return out;
    }

    /** Taps the item with this command id in the bottom bar now shown. */
    static void tapItem(int id) throws Exception {
        for (StatusIcon item : items()) {
            if (item.commandId == id) {
                tapWidget(item);
                waitFrames(2);
                return;
            }
        }
        StringBuilder ids = new StringBuilder();
        for (StatusIcon item : items()) {
            ids.append(' ').append(item.commandId);
        }
        throw new AssertionError("no item " + id + " in the bar:" + ids);
    }

    /** A value the level keeps masked: score, lives, gold or moduleCredits. */
    static int value(String name) {
        try {
            return masked(GameActivity.instance, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int gold() {
        return value("gold");
    }

    static int state() throws Exception {
        return (Integer) get(GameActivity.instance, "state");
    }

    /** Taps the start-wave button (top right, shown between waves). */
    static void startWave() throws Exception {
        tapWidget((Widget) get(GameActivity.instance, "playButton"));
    }

    /** Builds unit type t on tile (col, row): the tile, the type (paging the bar to it), Build. */
    static void build(int col, int row, int t) throws Exception {
        tapTile(col, row);
        for (int page = 0; page < 3; page++) {
            for (StatusIcon item : items()) {
                if (item.commandId == (t << 8) + 15) {
                    tapItem((t << 8) + 15);
                    tapItem(16);
                    return;
                }
            }
            tapItem(7);
        }
        throw new AssertionError("unit type " + t + " not in the bar");
    }

    /** Whether the turret built on tile (2, 5) stands. */
    static boolean turret() {
        Unit u = GameActivity.level.unitAt(tile(2, 5));
        return u != null && u.isPlaced();
    }

    /** The plain gun turret's unit type. */
    static int gun() {
        return unitType(u -> u.isWeapon() && u.extraFlags == 0);
    }

    /** The index of the first unit type that passes the check. */
    static int unitType(java.util.function.Predicate<Unit> check) {
        Unit[] types = GameActivity.instance.unitTypes;
        for (int i = 0; i < types.length; i++) {
            if (check.test(types[i])) {
                return i;
            }
        }
        throw new AssertionError("no such unit type");
    }
}
