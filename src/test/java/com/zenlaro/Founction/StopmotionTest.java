/*
 * Robolectric tests of the Stopmotion screen and its StopmotionProgress follow-up, opened from the
 * slider, tilt and slider-and-tilt screens. Each test connects devices through a fresh Rig and
 * sets positions by replying before long presses. It then opens Stopmotion from the intent the
 * motion screen started and presses start, which sends a G1 line to the start position. The reply
 * "Arv ok" then makes Stopmotion open the progress screen from another thread. The helpers poll
 * for that started intent and build the next activity from it; tearDown calls the static
 * Rig.reset.
 */
package com.zenlaro.Founction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.Motion.SliderActivity;
import com.zenlaro.Motion.SliderAndTitleActivity;
import com.zenlaro.Motion.TitleActivity;
import com.zenlaro.R;
import com.zenlaro.Rig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StopmotionTest {
    /**
     * A new Rig is built before each test, so no test sees another's connections.
     */
    private Rig rig;
    private DeviceStandIn slider;
    private DeviceStandIn head;

    @Before
    public void openTheSearch() {
        rig = new Rig();
    }

    @After
    public void tearDown() {
        Rig.reset();
    }

    /**
     * Opening Stopmotion makes the slider query its position (M114). Next sends the camera line
     * "M6 " and then a step. Stay only sends "M6 ", so the picture count rises while the
     * percentage stays at 1 step of 200 = 0.50%.
     */
    @Test
    public void sliderShotFromANextShootsAndStepsStayOnlyShoots() throws InterruptedException {
        slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        Activity motion = Robolectric.buildActivity(SliderActivity.class, rig.openMode(0)).setup().get();
        slider.reply("X:120Y:0\r\n");
        Stopmotion stop = open(motion, R.id.stopmotionBtn);
        assertEquals("M114", slider.lastCommand());
        Rig.turn(stop.findViewById(R.id.stopmotionfps), 3);
        Rig.turn(stop.findViewById(R.id.stopmotiontotal), 7);
        assertEquals("200张", text(stop, R.id.totalpictures));

        stop.findViewById(R.id.stopstart).performClick();
        // With no A or B set on the slider screen, start sends the slider to 0.00.
        assertEquals("G1X0.00F480.00", slider.lastCommand());
        slider.reply("Arv ok");
        Activity progress = progress(stop);
        progress.findViewById(R.id.cameranext).performClick();
        assertEquals("G0 X1.00 F480.00", slider.await("G0 "));
        List<String> sent = slider.commands();
        assertEquals("M6 ", sent.get(sent.size() - 2));
        // The picture count is updated from a worker, so this polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !text(progress, R.id.completpictures).equals("1张"); i++) {
            Thread.sleep(20);
        }
        assertEquals("0.50%", text(progress, R.id.stopmotionpercent));

        progress.findViewById(R.id.camerastay).performClick();
        assertEquals("M6 ", slider.lastCommand());
        assertEquals("2张", text(progress, R.id.completpictures));
        assertEquals("0.08s", text(progress, R.id.stopmotiontotalsec));
        assertEquals("0.50%", text(progress, R.id.stopmotionpercent));
    }

    /**
     * Under a decimal-comma locale the lines must still use points (9.09, 480.00). A pause and
     * resume before start must not disturb the run.
     */
    @Test
    public void sliderShotAfterAPauseUnderADecimalCommaLocaleSendsPoints() throws InterruptedException {
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
            Activity motion = Robolectric.buildActivity(SliderActivity.class, rig.openMode(0)).setup().get();
            motion.findViewById(R.id.stopmotionBtn).performClick();
            ActivityController<Stopmotion> controller = Robolectric.buildActivity(Stopmotion.class, shadowOf(motion).getNextStartedActivity()).setup();
            controller.pause().resume(); // e.g. a dialog over it: no stop and start
            Stopmotion stop = controller.get();

            stop.findViewById(R.id.stopstart).performClick();
            assertEquals("G1X0.00F480.00", slider.lastCommand());
            slider.reply("Arv ok");
            progress(stop).findViewById(R.id.cameranext).performClick();
            assertEquals("G0 X9.09 F480.00", slider.await("G0 "));
        } finally {
            // Restoring the default in finally keeps the locale change out of other tests, even
            // when an assertion fails.
            Locale.setDefault(old);
        }
    }

    /**
     * A is 260 and B is 40, so start goes to 260 and the first step goes down, to 250, toward B.
     */
    @Test
    public void tiltShotFromAAboveBStepsTheHeadTowardB() throws InterruptedException {
        head = rig.connect("MicroRotator", "00:00:00:00:00:02");
        Activity tilt = Robolectric.buildActivity(TitleActivity.class, rig.openMode(1)).setup().get();
        head.reply("X:260Y:0\r\n");
        tilt.findViewById(R.id.tilt_setabtn).performLongClick();
        head.reply("X:40Y:0\r\n");
        tilt.findViewById(R.id.tilt_setbbtn).performLongClick();
        Stopmotion stop = open(tilt, R.id.tilt_stopmotionbtn);

        stop.findViewById(R.id.stopstart).performClick();
        assertEquals("G1X260.00F480.00", head.lastCommand());
        head.reply("Arv ok");
        progress(stop).findViewById(R.id.cameranext).performClick();
        assertEquals("G0 X250.00 F480.00", head.await("G0 "));
    }

    /**
     * With the start at B, the slider travels 0 → 200 and the head 100 → 120. The longer move gets
     * F480 and the other is scaled so both arrive together: 480 × 20 / 200 = 48. Only the slider's
     * arrival opens the progress screen. On each step the head's feed follows the same ratio: 480
     * × 5 / 9.09 ≈ 264.
     */
    @Test
    public void sliderAndTiltFromBWithTheSliderLeadingStepBothFromB() throws InterruptedException {
        Stopmotion stop = sliderAndTilt(0, 100);
        stop.findViewById(R.id.stopstart).performClick();
        assertEquals("G1X200.00F480.00", slider.lastCommand());
        assertEquals("G1X120.00F48.00", head.lastCommand());

        slider.reply("Arv ok");
        Activity progress = progress(stop);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        progress.findViewById(R.id.cameranext).performClick();
        assertEquals("G0 X115.00 F264.00", head.await("G0 "));
        assertEquals("G0 X190.91 F480.00", slider.await("G0 "));
        assertTrue(head.commands().contains("M6 "));
    }

    /**
     * Here the head travels 0 → 120 and the slider 190 → 200, so the head leads at F480 and the
     * slider gets 480 × 10 / 120 = 40. The head's arrival is the one waited for. The progress
     * intent carries the head's A and B (10 and 120) and false for the start switched to B.
     */
    @Test
    public void sliderAndTiltFromBWithTheHeadLeadingWaitForTheHead() throws InterruptedException {
        Stopmotion stop = sliderAndTilt(190, 0);
        stop.findViewById(R.id.stopstart).performClick();
        assertEquals("G1X200.00F40.00", slider.lastCommand());
        assertEquals("G1X120.00F480.00", head.lastCommand());

        head.reply("Arv ok");
        Intent progress = started(stop);
        assertEquals(10f, progress.getFloatExtra("PANMIN", 0), 0);
        assertEquals(120f, progress.getFloatExtra("PANMAX", 0), 0);
        assertFalse(progress.getBooleanExtra("STARTPOSITION", true));
    }

    /** Slider A-B 0-200, head A-B 10-120, the start switched to B, from the given positions. */
    private Stopmotion sliderAndTilt(int sliderAt, int headAt) {
        slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        head = rig.connect("MicroRotator", "00:00:00:00:00:02");
        Activity both = Robolectric.buildActivity(SliderAndTitleActivity.class, rig.openMode(1)).setup().get();
        slider.reply("X:0Y:0\r\n");
        both.findViewById(R.id.slider_tilt_setabtn).performLongClick();
        both.findViewById(R.id.slider_tilt_tilt).performClick();
        head.reply("X:10Y:0\r\n");
        both.findViewById(R.id.slider_tilt_setabtn).performLongClick();
        head.reply("X:120Y:0\r\n");
        both.findViewById(R.id.slider_tilt_setbbtn).performLongClick();
        slider.reply("X:" + sliderAt + "Y:0\r\n");
        head.reply("X:" + headAt + "Y:0\r\n");
        Stopmotion stop = open(both, R.id.slider_tilt_stopmotionbtn);
        // Switches the start from A to B.
        stop.findViewById(R.id.stopmotionstartposition).performClick();
        return stop;
    }

    private static Stopmotion open(Activity motion, int button) {
        motion.findViewById(button).performClick();
        // Stopmotion is built from the intent the motion screen started, so it gets whatever that
        // screen put into it.
        return Robolectric.buildActivity(Stopmotion.class, shadowOf(motion).getNextStartedActivity()).setup().get();
    }

    private static Activity progress(Stopmotion stop) throws InterruptedException {
        Intent next = started(stop);
        // Checks that the arrival opened StopmotionProgress and not some other screen.
        assertEquals(StopmotionProgress.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(StopmotionProgress.class, next).setup().get();
    }

    /** The arrival opens the progress screen from a thread of its own. */
    private static Intent started(Activity screen) throws InterruptedException {
        // Polls for up to 100 × 20 ms = 2 s, then idles once so work posted alongside the start
        // has run.
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                DeviceStandIn.idle();
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing opened");
    }

    private static String text(Activity screen, int id) {
        // Idles first, so text updates posted to the main looper show before the read.
        DeviceStandIn.idle();
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
