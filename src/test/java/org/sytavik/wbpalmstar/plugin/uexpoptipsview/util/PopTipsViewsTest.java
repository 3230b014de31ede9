package org.sytavik.wbpalmstar.plugin.uexpoptipsview.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The drawn views, placed away from their parent's top-left corner, as PopTipsExample lays them out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopTipsViewsTest {

    /**
     * In PopTipsExample the bubble covers x 40-239 and y 30-109, and the triangle covers x 130-149
     * and y 110-119.
     */
    private static final int COLOUR = Color.parseColor("#1E5AA8");

    @Test
    public void bubbleFillsItsOwnBounds() {
        Bitmap screen = PopTipsExample.draw();
        assertEquals(COLOUR, screen.getPixel(48, 34)); // inside, near the top-left corner
        assertEquals(COLOUR, screen.getPixel(232, 104)); // inside, near the bottom-right corner
        assertNotEquals(COLOUR, screen.getPixel(40, 30)); // the rounded corner
        assertNotEquals(COLOUR, screen.getPixel(250, 60)); // right of the bubble
    }

    @Test
    public void triangleIsFilledAndPointsDown() {
        Bitmap screen = PopTipsExample.draw();
        // x 140 is the triangle's horizontal centre.
        assertEquals(COLOUR, screen.getPixel(140, 111)); // under the middle of the top edge
        // On the triangle's bottom row, 9 px left of centre, a downward triangle has already
        // narrowed past this point.
        assertNotEquals(COLOUR, screen.getPixel(131, 118)); // beside the apex
        // y 121 is below the triangle's last row, 119.
        assertNotEquals(COLOUR, screen.getPixel(140, 121)); // below the apex
    }
}
