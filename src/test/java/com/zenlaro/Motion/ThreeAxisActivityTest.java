package com.zenlaro.Motion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.Founction.Stopmotion;
import com.zenlaro.R;
import com.zenlaro.Rig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreeAxisActivityTest {
    private DeviceStandIn slider, pan, tilt;
    private Activity screen;

    @After
    public void tearDown() {
        Rig.reset();
    }

    /** Opens the three-axis mode, with A at (10, 0, 0) and B at (110, 100, -50). */
    private void openWithAB() {
        Rig rig = new Rig();
        slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        pan = rig.connect("MicroRotator", "00:00:00:00:00:02");
        tilt = rig.connect("MicroRotator", "00:00:00:00:00:03");
        Intent mode = rig.openMode(0);
        // With three devices connected, mode 0 must resolve to ThreeAxisActivity.
        assertEquals(ThreeAxisActivity.class.getName(), mode.getComponent().getClassName());
        screen = Robolectric.buildActivity(ThreeAxisActivity.class, mode).setup().get();
        positions("10", "0", "0");
        screen.findViewById(R.id.three_axis_seta).performLongClick();
        positions("110", "100", "-50");
        screen.findViewById(R.id.three_axis_setb).performLongClick();
    }

    private void positions(String x, String p, String t) {
        slider.reply("X:" + x + "Y:0\r\n");
        pan.reply("X:" + p + "Y:0\r\n");
        tilt.reply("X:" + t + "Y:0\r\n");
    }

    @Test
    public void goingToBMovesTheThreeAxesToArriveTogether() {
        openWithAB();
        positions("10", "0", "0");
        screen.findViewById(R.id.three_axis_setb).performClick();
        DeviceStandIn.idle();

        // The slider and the pan each go 100 and keep F480; the tilt goes only 50, so it runs at
        // 480 × 50 / 100 = 240 and all three arrive together.
        assertEquals("G1X110.00F480.00", slider.lastCommand());
        assertEquals("G1X100.00F480.00", pan.lastCommand());
        assertEquals("G1X-50.00F240.00", tilt.lastCommand());
    }

    @Test
    public void stopMotionGetsAllThreeAxes() {
        openWithAB();
        screen.findViewById(R.id.three_axis_stopmotion).performClick();
        DeviceStandIn.idle();
        assertEquals("M204T100", tilt.lastCommand());

        Intent stop = shadowOf(screen).getNextStartedActivity();
        assertEquals(Stopmotion.class.getName(), stop.getComponent().getClassName());
        assertEquals("threeaxis", stop.getStringExtra("SPORTMODEL"));
        // Each axis's min and max are its A and B values in that order, even where B is lower, as
        // for the tilt.
        float[] limits = {10, 110, 0, 100, 0, -50};
        String[] keys = {"SLIDERMIN", "SLIDERMAX", "PANMIN", "PANMAX", "TILTMIN", "TILTMAX"};
        for (int i = 0; i < keys.length; i++) {
            // NaN as the default makes a missing extra fail the check.
            assertEquals(keys[i], limits[i], stop.getFloatExtra(keys[i], Float.NaN), 0);
        }
    }
}
