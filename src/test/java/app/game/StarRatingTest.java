package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stars from the lives left (J24): all lives 3, more than half 2, some 1, none 0. */
public class StarRatingTest {
    @Test
    public void starsFollowTheLivesLeft() {
        Level level = new Level();
        level.maxWaves = 20; // the level's lives
        assertEquals(3, level.classifyRow(20));
        assertEquals(2, level.classifyRow(19));
        assertEquals(2, level.classifyRow(11));
        assertEquals(1, level.classifyRow(10));
        assertEquals(1, level.classifyRow(1));
        assertEquals(0, level.classifyRow(0));
    }
}
