/*
 * Drives the time-lapse setup and progress screens through Robolectric, using Rig and
 * DeviceStandIn to provide connected devices. The tests read back the commands sent to each device
 * and inject its replies. The setup tests choose the start point and check the move sent to reach
 * it. They then feed the arrival reply and check the run command and the extras handed to
 * TimelapseProgress. The progress tests start TimelapseProgress directly with such extras and
 * check how frame reports, the stop button and "Dn" replies drive it.
 */
package com.zenlaro.Founction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.Motion.SliderActivity;
import com.zenlaro.R;
import com.zenlaro.Rig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TimelapseTest {
    @After
    public void tearDown() {
        // Clears the shared rig state after each test, so devices connected in one test are not
        // still present in the next.
        Rig.reset();
    }

    @Test
    public void sliderTimeLapseStartsItsRunOnArrival() {
        Rig rig = new Rig();
        DeviceStandIn slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        Activity screen = Robolectric.buildActivity(SliderActivity.class, rig.openMode(0)).setup().get();
        // The long click stores the position from the reply just before it, so A becomes 20 and B
        // becomes 130.
        slider.reply("X:20Y:0\r\n");
        screen.findViewById(R.id.setabtn).performLongClick();
        slider.reply("X:130Y:0\r\n");
        screen.findViewById(R.id.setbbtn).performLongClick();
        // Opens the time-lapse setup; the intent it starts is picked up below to build Timelapse.
        screen.findViewById(R.id.timelapseBtn).performClick();

        Activity setup = Robolectric.buildActivity(Timelapse.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) setup.findViewById(R.id.timelapseinterval)).setText("2");
        // With a 2-second interval, the auto button first sends only the move to A at 20. No
        // progress screen may start until the device reports its arrival.
        setup.findViewById(R.id.timelapseauto).performClick();
        DeviceStandIn.idle();
        assertEquals("G1X20.00F480.00", slider.lastCommand());
        assertNull(shadowOf(setup).getNextStartedActivity());

        // The arrival reply triggers the run command. Q2000.0 is the 2 s interval in milliseconds,
        // P22 is the frame count, and S5.00 is the step, (130 − 20) / 22 = 5.00.
        slider.reply("Arv ok");
        assertEquals("G95Q2000.0F480.00S5.00P22C300T1000", slider.lastCommand());
        Intent progress = shadowOf(setup).getNextStartedActivity();
        assertEquals(TimelapseProgress.class.getName(), progress.getComponent().getClassName());
        assertEquals(22, progress.getIntExtra("TOTOL", 0));
        assertEquals(22, progress.getIntExtra("FPS", 0));
        // TOTOLTIME is the frame count times the interval, 22 × 2 = 44.
        assertEquals(44, progress.getIntExtra("TOTOLTIME", 0));
        assertEquals("slider", progress.getStringExtra("SPORTMODEL"));
        // The auto run passes CONTROL false; the controlled run in the next test passes true.
        assertFalse(progress.getBooleanExtra("CONTROL", true));
    }

    @Test
    public void twoAxesFromBArriveTogetherAndTheControlledRunIsHandedOn() {
        Rig rig = new Rig();
        DeviceStandIn slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        DeviceStandIn pan = rig.connect("MicroRotator", "00:00:00:00:00:02");
        // Builds the intent for a slider-plus-pan rig: slider range 0–200 at position 100, pan
        // range 0–100 at position 80.
        Intent intent = new Intent(rig.search, Timelapse.class)
                .putExtra("SPORTMODEL", "sliderandpan")
                .putExtra("SLIDERSPEED", 480f).putExtra("PANSPEED", 480f)
                .putExtra("SliderMIN", 0f).putExtra("SliderMAX", 200f)
                .putExtra("PanMIN", 0f).putExtra("PanMAX", 100f)
                .putExtra("CurrentSliderPosition", 100f).putExtra("CurrentPanPosition", 80f)
                .putExtra("SliderSpeed", 240f).putExtra("PanSpeed", 120f);
        Activity setup = Robolectric.buildActivity(Timelapse.class, intent).setup().get();
        ((Switch) setup.findViewById(R.id.timelapsestartposition)).setChecked(true);
        setup.findViewById(R.id.timelapsecontrol).performClick();
        DeviceStandIn.idle();
        assertEquals("G1X200.00F480.00", slider.lastCommand());
        // The speeds are scaled so both axes arrive together. The slider covers 100 at 480, which
        // takes 100/480. The pan covers 20 in that same time, 20 ÷ (100/480) = 96.
        assertEquals("G1X100.00F96.00", pan.lastCommand());

        // One arrival is not enough; the run starts only after both heads report.
        pan.reply("Arv ok");
        assertNull(shadowOf(setup).getNextStartedActivity());
        slider.reply("Arv ok");
        // Each axis then runs back to its A end in 22 frames, at the SliderSpeed and PanSpeed
        // extras. Slider: −200/22 = −9.09. Pan: −100/22 = −4.545, sent as −4.55.
        assertEquals("G98F240.00S-9.09P22", slider.lastCommand());
        assertEquals("G98F120.00S-4.55P22", pan.lastCommand());
        assertTrue(shadowOf(setup).getNextStartedActivity().getBooleanExtra("CONTROL", false));
    }

    @Test
    public void progressFollowsTheHeadAndStopStopsIt() {
        Rig rig = new Rig();
        DeviceStandIn head = rig.connect("MicroRotator", "00:00:00:00:00:02");
        Intent intent = new Intent(rig.search, TimelapseProgress.class)
                .putExtra("TOTOL", 22).putExtra("FPS", 22).putExtra("TOTOLTIME", 44)
                .putExtra("SPORTMODEL", "TILT").putExtra("CONTROL", true);
        Activity progress = Robolectric.buildActivity(TimelapseProgress.class, intent).setup().get();

        // A frame report of 11 out of TOTOL 22 shows as 11/22 and 50%.
        head.reply("I:11\n");
        assertEquals("11/22", ((TextView) progress.findViewById(R.id.currentp)).getText().toString());
        assertEquals("50%", ((TextView) progress.findViewById(R.id.progresstext)).getText().toString());
        // Stop sends M410, and the screen waits for the head's "Dn" before finishing.
        progress.findViewById(R.id.timelapsestop).performClick();
        DeviceStandIn.idle();
        assertEquals("M410", head.lastCommand());
        head.reply("Dn");
        assertTrue(progress.isFinishing());
    }

    @Test
    public void twoHeadRunClosesOnlyWhenBothAreDone() {
        Rig rig = new Rig();
        DeviceStandIn pan = rig.connect("MicroRotator", "00:00:00:00:00:02");
        DeviceStandIn tilt = rig.connect("MicroRotator", "00:00:00:00:00:03");
        Intent intent = new Intent(rig.search, TimelapseProgress.class)
                .putExtra("TOTOL", 22).putExtra("FPS", 22).putExtra("TOTOLTIME", 44)
                .putExtra("SPORTMODEL", "PANANDTILT").putExtra("CONTROL", true);
        Activity progress = Robolectric.buildActivity(TimelapseProgress.class, intent).setup().get();

        // Checks that the screen is still open before each reply, so it must stay open after the
        // first "Dn" and close only after the second.
        for (DeviceStandIn head : Arrays.asList(pan, tilt)) {
            assertFalse(progress.isFinishing());
            head.reply("Dn");
        }
        assertTrue(progress.isFinishing());
    }
}
