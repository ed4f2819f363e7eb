package com.pellezo.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircularProgressDrawableTest {

    @Test public void drawsA300DegreeArcLeavingAGapBeforeThreeOclock() {
        Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        CircularProgressDrawable d = new CircularProgressDrawable(Color.RED, 10);
        d.setBounds(0, 0, 100, 100);
        d.draw(new Canvas(bmp));
        // The ring runs at radius 45 around (50, 50), clockwise from three o'clock over 300 degrees.
        assertEquals(Color.RED, bmp.getPixel(50, 95));   // six o'clock
        assertEquals(Color.RED, bmp.getPixel(5, 50));    // nine o'clock
        assertEquals(Color.RED, bmp.getPixel(50, 5));    // twelve o'clock
        assertEquals(0, bmp.getPixel(89, 28));           // two o'clock, in the gap
    }
}
