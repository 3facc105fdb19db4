/*
 * Checks, under Robolectric with real drawing, that PressureAltitude shows its pressure or
 * altitude image only inside a wedge whose sweep tracks the value. Each test picks a mode with
 * setIsPressure and sets a value. It then advances the paused main looper so the view's easing
 * ticks run, draws into a fresh transparent 100 x 200 bitmap, and samples pixels 60 px from the
 * wedge's centre. Pressure wedges are centred on the right edge and altitude wedges on the left.
 */
package com.miui.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PressureAltitudeTest {
    // The colours of the placeholder images res/drawable/pressure.png and altitude.png.
    private static final int PRESSURE = 0xFF1565C0;
    private static final int ALTITUDE = 0xFFD84315;
    /**
     * Pixels nothing painted on stay fully transparent in ARGB_8888, which reads back as 0.
     */
    private static final int NOTHING = 0;

    /**
     * JUnit makes a new test instance per method, so every test starts from a fresh view.
     */
    private final PressureAltitude view = new PressureAltitude(RuntimeEnvironment.getApplication());

    // Draws the view at 100 x 200 px, so the arcs' circles have a radius of 100 px.
    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // Gives the ticks ten seconds, long enough to close any gap.
    private Bitmap settle() {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return draw();
    }

    // The pixel 60 px from (centerX, 100) at the given angle, clockwise from 3 o'clock.
    private static int at(Bitmap bitmap, int centerX, double degrees) {
        double radians = Math.toRadians(degrees);
        // The int casts truncate. Every angle these tests use lies on the bitmap side of its edge,
        // so the sample never leaves the bitmap.
        return bitmap.getPixel((int) (centerX + 60 * Math.cos(radians)),
                (int) (100 + 60 * Math.sin(radians)));
    }

    @Test
    public void pressureShowsThroughWedgeFromTheRightEdge() {
        view.setIsPressure(true);
        view.setValue(700); // 114.3 to 183.3 degrees
        Bitmap bitmap = settle();
        assertEquals(PRESSURE, at(bitmap, 100, 120));
        assertEquals(PRESSURE, at(bitmap, 100, 180));
        // 105 and 190 degrees sit just outside the 114.3 to 183.3 degree wedge on either side.
        assertEquals(NOTHING, at(bitmap, 100, 105));
        assertEquals(NOTHING, at(bitmap, 100, 190));
    }

    @Test
    public void altitudeShowsThroughWedgeFromTheLeftEdge() {
        view.setIsPressure(false);
        view.setValue(2250); // -3.25 to 65.7 degrees
        Bitmap bitmap = settle();
        assertEquals(ALTITUDE, at(bitmap, 0, 0));
        assertEquals(ALTITUDE, at(bitmap, 0, 60));
        assertEquals(NOTHING, at(bitmap, 0, -10));
        assertEquals(NOTHING, at(bitmap, 0, 72));
    }

    @Test
    public void sweepStopsAtTheTopOfEachRange() {
        view.setIsPressure(true);
        view.setValue(1500); // 114.3 to 252.3 degrees
        Bitmap bitmap = settle();
        assertEquals(PRESSURE, at(bitmap, 100, 245));
        assertEquals(NOTHING, at(bitmap, 100, 260));

        view.setIsPressure(false);
        view.setValue(8000); // -72.2 to 65.7 degrees
        bitmap = settle();
        assertEquals(ALTITUDE, at(bitmap, 0, -65));
        assertEquals(NOTHING, at(bitmap, 0, -80));
    }

    @Test
    public void eachTickClosesAFifteenthOfTheGapAndSetIsPressureRestartsIt() {
        view.setIsPressure(true);
        view.setValue(1100);
        // Idling with no duration runs only tasks already due, so exactly one tick moves the
        // value.
        ShadowLooper.idleMainLooper(); // 353.3 mbar: 114.3 to 123.5 degrees
        Bitmap bitmap = draw();
        assertEquals(PRESSURE, at(bitmap, 100, 118));
        assertEquals(NOTHING, at(bitmap, 100, 128));

        // With 1100 as the top, one more tick gives 353.3 + (1100 - 353.3) / 15 = 403.1 mbar.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // 403.1 mbar: to 132.1 degrees
        bitmap = draw();
        assertEquals(PRESSURE, at(bitmap, 100, 128));
        assertEquals(NOTHING, at(bitmap, 100, 137));

        // Calling it again, even with the same mode, resets the shown value, so a wedge drawn at
        // once no longer reaches 118 degrees.
        view.setIsPressure(true);
        assertEquals(NOTHING, at(draw(), 100, 118));
    }

    @Test
    public void easingSnapsToTheValueAndStops() {
        view.setIsPressure(true);
        view.setValue(1100);
        Bitmap bitmap = settle();
        // A zero time means nothing is queued, so the view stopped posting ticks once the gap
        // closed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // 250 degrees is covered only if the sweep reached the full 1100 rather than just
        // approaching it.
        assertEquals(PRESSURE, at(bitmap, 100, 250));
    }

    @Test
    public void destroyRecyclesTheBitmaps() throws Exception {
        view.setIsPressure(true);
        view.setValue(700);
        // Settling first means destroy runs on a view that has already drawn and ticked.
        settle();
        view.destroy();
        for (String name : new String[] {"mPalette", "mIndicator"}) {
            // If either field is renamed, getDeclaredField throws and the test fails.
            java.lang.reflect.Field field = PressureAltitude.class.getDeclaredField(name);
            field.setAccessible(true);
            assertTrue(name, ((Bitmap) field.get(view)).isRecycled());
        }
    }

    @Test
    public void setValueBeforeSetIsPressureDrawsNothing() {
        view.setValue(700);
        // sameAs compares every pixel with an untouched bitmap, so no mode chosen must mean
        // nothing painted at all.
        assertTrue(settle().sameAs(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)));
    }
}
