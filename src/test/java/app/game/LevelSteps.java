package app.game;


import net.brinevio.host.Device;

/**
 * What the level job tests do as a player does: START from the main menu (no level reached yet,
 * so straight into level one), taps on map tiles and on the bottom bar's items.
 */
abstract class LevelSteps extends Device {
    static final int MASK = 0x98badcfe;

    /** Starts the program and taps START; returns the level, its briefing up. */
    static GameActivity enterLevel() throws Exception {
        start();
        waitFor(MainMenu.class, 300);
        waitFrames(2);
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
            if (item.ordinal == id) {
                tap(item.x + item.width / 2, item.y + item.height / 2);
                waitFrames(2);
                return;
            }
        }
        StringBuilder ids = new StringBuilder();
        for (StatusIcon item : items()) {
            ids.append(' ').append(item.ordinal);
        }
        throw new AssertionError("no item " + id + " in the bar:" + ids);
    }

    static int gold() throws Exception {
        return (Integer) get(GameActivity.instance, "gold") ^ MASK;
    }

    static int state() throws Exception {
        return (Integer) get(GameActivity.instance, "state");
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
