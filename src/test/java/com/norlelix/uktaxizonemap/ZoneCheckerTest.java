package com.norlelix.uktaxizonemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoneCheckerTest {

    private final ZoneChecker checker = newChecker();

    private static ZoneChecker newChecker() {
        try {
            return new ZoneChecker(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test public void pointsLieInTheirZonesAndOutsideAllIsZero() {
        assertEquals(1, checker.zoneAt(51.507, -0.128));   // central London
        assertEquals(2, checker.zoneAt(53.480, -2.242));   // central Manchester
        assertEquals(0, checker.zoneAt(55.953, -3.188));   // Edinburgh
        // Inside London's bounding box but outside its cut-off south-west corner.
        assertEquals(0, checker.zoneAt(51.30, -0.45));
    }

    @Test public void labelsAndColoursAnswerForZonesNoZoneAndUnknown() {
        assertEquals("Zone 3, Birmingham", checker.label(3));
        assertEquals("Zone 3", checker.shortLabel(3));
        assertEquals(Color.parseColor("#FACC15"), checker.colour(3));
        assertTrue(checker.darkText(3));
        assertFalse(checker.darkText(1));

        int grey = Color.rgb(107, 114, 128);
        for (int zone : new int[]{0, -1}) {
            assertEquals(grey, checker.colour(zone));
            assertFalse(checker.darkText(zone));
        }
        assertEquals("no zone", checker.label(0));
        assertEquals("No zone", checker.shortLabel(0));
        assertEquals("an unknown zone", checker.label(-1));
        assertEquals("…", checker.shortLabel(-1));
    }
}
