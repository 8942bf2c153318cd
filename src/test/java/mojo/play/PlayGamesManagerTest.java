/*
 * Drives the Play Games manager with a services layer that is present, signs in silently and keeps
 * saved games in memory. Setup loads one leaderboard through GameServices.readFrom and subscribes
 * a recorder to ArrayUtils.getGames. Each test then calls the manager and pumps the UI looper and
 * the game thread's queue until the awaited event type is recorded, here 3 after connect and 5
 * after requestData.
 */
package mojo.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mojo.AppConfig;
import mojo.ArrayUtils;
import mojo.DataReader;
import mojo.EventListener;
import mojo.games.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Play Games through its stand-in: the services are there, the silent sign-in succeeds and saved
 * games are kept in memory.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesManagerTest {
    /**
     * Every event fired by the manager, as {type, data}; awaitEvent removes the one it returns.
     */
    private final List<Object[]> events = new ArrayList<>();
    private GamesBase games;

    @Before
    public void setUp() throws IOException {
        ArrayUtils.activity = Robolectric.buildActivity(AppConfig.class).get();
        // no achievements, one leaderboard
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Written in the field order GameServices.readFrom reads: an achievement count of 0, a
        // leaderboard count of 1, then that leaderboard's name, id and a trailing byte.
        out.writeShort(0);
        out.writeShort(1);
        out.writeUTF("Best defence");
        out.writeUTF("board-1");
        out.writeByte(1);
        new GameServices().readFrom(new DataReader(bytes.toByteArray()));
        games = ArrayUtils.getGames();
        games.addListener((EventListener) (type, source, data) -> events.add(new Object[] {type, data}));
    }

    /** Runs the UI thread and the game thread's queue until event type arrives. */
    private Object awaitEvent(int type) {
        // No sleep between rounds, unlike the billing test, so the wait is bounded by 100
        // idle-and-flush passes only.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ArrayUtils.flush();
            for (Object[] e : events) {
                if ((Integer) e[0] == type) {
                    events.remove(e);
                    return e[1];
                }
            }
        }
        throw new AssertionError("no event " + type);
    }

    @Test
    public void connectSignsIn() {
        games.connect();
        awaitEvent(3);
        assertTrue(games.isSignedIn());
        assertEquals(1, games.getStatus());
    }

    @Test
    public void aSavedGameIsReadBack() {
        games.connect();
        awaitEvent(3);
        byte[] data = {1, 2, 3, 4, 5, 6};
        // Only the first 4 of the 6 bytes are saved, which is why the read-back below expects
        // exactly {1, 2, 3, 4}.
        games.saveData(data, 4);
        games.requestData();
        Result read = (Result) awaitEvent(5);
        assertEquals(1, read.code);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, read.bytes);
    }
}
