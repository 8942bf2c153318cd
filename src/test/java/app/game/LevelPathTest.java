package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.pathfinding.PathGrid;
import app.route.Route;

import org.junit.Before;
import org.junit.Test;

/**
 * The level's routes from a gate to an emitter over the tile costs, and the module rule that keeps
 * one open (J12, J18). The level is set up as GameActivity.initLevel does it: tile types to costs
 * and flags, the shared PathGrid on the cost array, one gate (Actor) and one emitter.
 */
public class LevelPathTest {
    private static final int W = 9;
    // Gate 3 and emitter 2 are joined by a short lane of floor (type 1, extra cost 8) on row 1 and
    // by a longer lane of type 6 tiles (extra cost 0) along rows 2 and 3; 0 is wall.
    private static final byte[] TILES = {
        0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 3, 1, 1, 1, 1, 1, 2, 0,
        0, 6, 0, 0, 0, 0, 0, 6, 0,
        0, 6, 6, 6, 6, 6, 6, 6, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0,
    };
    private static final int GATE = 1 * W + 1;
    private static final int EMITTER = 1 * W + 7;

    private Level level;
    private Emitter emitter;

    @Before
    public void setUp() {
        Level lv = new Level();
        lv.width = W;
        lv.height = TILES.length / W;
        lv.tileTypes = TILES;
        int n = TILES.length;
        lv.costs = new byte[n];
        lv.flags = new byte[n];
        lv.occupants = new Entity[n];
        for (int i = 0; i < n; i++) {
            if (TILES[i] == 0) {
                lv.costs[i] = -1;
                lv.flags[i] = 16;
            } else if (TILES[i] == 1) {
                lv.costs[i] = 8;
            }
        }
        Level.flowField = new PathGrid();
        Level.flowField.width = lv.width;
        Level.flowField.height = lv.height;
        Level.flowField.costs = lv.costs;
        Level.flowField.rebuild();
        emitter = new Emitter();
        emitter.cell = EMITTER;
        lv.occupants[EMITTER] = emitter;
        lv.flags[EMITTER] |= 1;
        lv.emitters = new Emitter[] { emitter };
        Actor gate = new Actor();
        gate.cell = GATE;
        lv.gates = new Actor[] { gate };
        level = lv;
    }

    /** Marks a module as placeModule does, without the ground layer. */
    private void placeModule(int cell) {
        level.costs[cell] = -1;
        level.flags[cell] |= 8;
    }

    @Test
    public void routeFromGateToEmitterTakesTheCheaperLaneOverWalkableCells() {
        Route route = new Route();
        assertSame(emitter, level.getRoute(GATE, route));

        assertEquals(GATE, route.points[0]);
        assertEquals(EMITTER, route.points[route.count - 1]);
        for (int i = 1; i < route.count; i++) {
            int a = route.points[i - 1];
            int b = route.points[i];
            assertEquals(1, Math.abs(a % W - b % W) + Math.abs(a / W - b / W));
            assertTrue(level.costs[b] != -1);
        }
        // Ten steps on extra cost 0 beat six steps on floor.
        assertEquals(11, route.count);
        assertTrue(route.indexOf(3 * W + 4) != -1);

        placeModule(3 * W + 4);
        assertSame(emitter, level.getRoute(GATE, route));
        assertEquals(7, route.count);
        assertTrue(route.indexOf(1 * W + 4) != -1);
    }

    @Test
    public void moduleThatWouldCloseEveryPathIsRefused() {
        placeModule(3 * W + 4);

        assertFalse(level.canToggleModule(1 * W + 3));
        // The probe leaves the cell as it was: the floor lane is still open.
        assertEquals(8, level.costs[1 * W + 3]);
        assertSame(emitter, level.getRoute(GATE, new Route()));
        // A cell off the last lane may still take a module.
        assertTrue(level.canToggleModule(3 * W + 2));
    }

    @Test
    public void cellOffThePathsTakesTheNearestReachableCell() {
        level.getRoute(GATE, new Route());

        // a wall cell takes the lane cell straight beside it, not a diagonal one
        assertEquals(1 * W + 4, level.findPathTarget(4, 0));
        assertEquals(3 * W + 4, level.findPathTarget(4, 4));
    }
}
