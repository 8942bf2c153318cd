package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import mojo.ui.Widget;

import org.junit.Test;

/**
 * J20: the start-wave button sends the wave: enemies come out of the gate and walk the route, the
 * turret shoots, kills pay score and gold, and the HUD shows score, lives, gold, credits and
 * wave n/m. J21: fast forward runs two ticks a frame, on and off by its button or the Space key.
 */
public class WaveTest extends WaveSteps {
    static Unit2 enemy(GameActivity game) {
        for (Entity e = game.entityRoot.next; e != game.entityTail; e = e.next) {
            if (e instanceof Unit2) {
                return (Unit2) e;
            }
        }
        return null;
    }

    static boolean shot(GameActivity game) {
        for (Entity e = game.entityRoot.next; e != game.entityTail; e = e.next) {
            if (e instanceof Projectile) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theWaveWalksTheRouteIntoTheTurretsFireAndPays() throws Exception {
        GameActivity game = enterLevel();
        key("BACK");
        build(2, 5, gun());
        int gold = gold();
        startWave();
        assertEquals(2, game.phase);
        waitFrames(3);
        assertTrue(texts().toString(), texts().contains("WAVE 1"));

        // an enemy comes out of the gate and walks on; the turret fires at it and kills pay
        framesUntil(() -> enemy(game) != null, 300);
        Unit2 first = enemy(game);
        int x = first.posX;
        frames(40);
        assertTrue(first.posX != x);
        framesUntil(() -> shot(game), 600);
        framesUntil(() -> score() > 0, 900);
        assertTrue(gold() > gold);

        // the wave ends; the HUD shows the values
        framesUntil(() -> game.phase != 2, 3000);
        waitFrames(2);
        List<String> hud = texts();
        for (String s : new String[] {"* " + score(), "@ " + lives(), "$ " + gold(),
                "# " + value("moduleCredits"), "^ 2 / 3"}) {
            assertTrue(s + " in " + hud, hud.contains(s));
        }
    }

    @Test
    public void fastForwardRunsTwoTicksAFrameByButtonOrSpace() throws Exception {
        GameActivity game = enterLevel();
        key("BACK");
        build(2, 5, gun());
        startWave();
        Widget button = (Widget) get(game, "fastForwardButton");
        assertTrue(button.isAttached());

        assertEquals(10, ticksIn(10));
        tapWidget(button);
        assertEquals(20, ticksIn(10));

        // Space turns it off again; the wave runs on
        Wave wave = GameActivity.level.activeWave;
        int waveTick = wave.tick;
        key("SPACE");
        assertEquals(10, ticksIn(10));
        assertSame(wave, GameActivity.level.activeWave);
        assertTrue(wave.tick > waveTick + 10);

        // between waves the button is gone and Space starts the next wave
        framesUntil(() -> game.phase == 1, 4000);
        assertFalse(button.isAttached());
        key("SPACE");
        assertEquals(2, game.phase);
        assertNotNull(GameActivity.level.activeWave);
    }
}
