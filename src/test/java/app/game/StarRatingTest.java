package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stars from the lives left (J24): all lives 3, more than half 2, some 1, none 0. */
public class StarRatingTest {
    @Test
    public void starsFollowTheLivesLeft() {
        Level level = new Level();
        level.startLives = 20; // the level's lives
        assertEquals(3, level.starRating(20));
        assertEquals(2, level.starRating(19));
        assertEquals(2, level.starRating(11));
        assertEquals(1, level.starRating(10));
        assertEquals(1, level.starRating(1));
        assertEquals(0, level.starRating(0));
    }
}
