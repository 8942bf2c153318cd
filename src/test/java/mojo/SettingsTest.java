/*
 * Checks the values ArrayUtils keeps on the device: defaults on a fresh AppConfig activity, and
 * then values written through one activity instance read back through a new one.
 */
package mojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the game keeps on the device outside its save slots: counters, volumes and features.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void countersAndVolumesSurviveANewActivityReadingThemBack() {
        ArrayUtils.activity = Robolectric.buildActivity(AppConfig.class).get();
        assertEquals(0, ArrayUtils.getCounter(0));
        assertEquals(100, ArrayUtils.getVolume(1));
        // By default feature 13 is on and feature 12 is off.
        assertTrue(ArrayUtils.hasFeature(13));
        assertFalse(ArrayUtils.hasFeature(12));

        ArrayUtils.setCounter(0, 37);
        ArrayUtils.setCounter(1, 12);
        ArrayUtils.setVolume(0, 30);

        // Replacing the activity shows that the values outlive the instance they were written
        // through; volume 1, never set, keeps its default of 100.
        ArrayUtils.activity = Robolectric.buildActivity(AppConfig.class).get();
        assertEquals(37, ArrayUtils.getCounter(0));
        assertEquals(12, ArrayUtils.getCounter(1));
        assertEquals(30, ArrayUtils.getVolume(0));
        assertEquals(100, ArrayUtils.getVolume(1));
    }
}
