/*
 * Robolectric tests of PlatformActivity driving one rotator. They cover picking a picture count
 * from a dialog, the Auto and Control buttons, a long press on the right button and Stop, and
 * behaviour across pause, resume and destroy. Each test builds its own Rig and device, clicks
 * views, feeds replies, and checks the last command written or the texts shown. Commands written
 * from worker threads are waited for by polling, with 20 ms sleeps between main-looper idles.
 */
package com.zenlaro.Founction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.R;
import com.zenlaro.Rig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlatformActivityTest {
    @After
    public void tearDown() {
        Rig.reset();
    }

    /**
     * Dialog item 2 picks 8 pictures, and the step shown is 360 / 8 = 45°.
     */
    @Test
    public void autoAndControlRunTheChosenCount() throws InterruptedException {
        Rig rig = new Rig();
        DeviceStandIn pan = rig.connect("MicroRotator", "00:00:00:00:00:01");
        Activity screen = Robolectric.buildActivity(PlatformActivity.class, rig.openMode(2)).setup().get();

        screen.findViewById(R.id.platform_pictures).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("8", text(screen, R.id.platform_pictures));
        assertEquals("45°", text(screen, R.id.platform_perdegree));

        // Auto: 8 spokes of 50 units, each turn (3.75 s at F800) plus 1 s, in milliseconds.
        screen.findViewById(R.id.platform_auto).performClick();
        // Auto writes from a worker, so this polls for up to 150 × 20 ms = 3 s before asserting.
        for (int i = 0; i < 150 && !pan.commands().contains("G95Q4750.0F800S50.00P8C300T1000"); i++) {
            Thread.sleep(20);
            DeviceStandIn.idle();
        }
        assertEquals("G95Q4750.0F800S50.00P8C300T1000", pan.lastCommand());
        screen.findViewById(R.id.platform_control).performClick();
        // While the Auto run is going, Control writes nothing.
        assertEquals("a run is going", "G95Q4750.0F800S50.00P8C300T1000", pan.lastCommand());

        // A reported count of 8 out of 8 ends the run: progress shows 8/8 and a position query
        // follows. After that, Control and Stop each write their own line.
        pan.reply("I:8\n");
        assertEquals("8/8", text(screen, R.id.platform_currenprogresstextview));
        assertEquals("M114", pan.lastCommand());
        screen.findViewById(R.id.platform_control).performClick();
        assertEquals("G98F800S50.00P8", pan.lastCommand());
        screen.findViewById(R.id.Platform_stopbtn).performClick();
        assertEquals("M410", pan.lastCommand());
    }

    /**
     * Control's turning starts from the position replied just before the press: the first move is
     * to 120.40, 0.40 past the reported 120.
     */
    @Test
    public void longPressTurnsOnFromTheReportedPositionUntilStop() throws InterruptedException {
        Rig rig = new Rig();
        DeviceStandIn pan = rig.connect("MicroRotator", "00:00:00:00:00:01");
        Activity screen = Robolectric.buildActivity(PlatformActivity.class, rig.openMode(2)).setup().get();
        pan.reply("X:120Y:0\r\n");

        screen.findViewById(R.id.platform_right).performLongClick();
        for (int i = 0; i < 150 && !pan.commands().contains("G0X120.40F480.00"); i++) {
            Thread.sleep(20);
            DeviceStandIn.idle();
        }
        assertTrue(pan.commands().contains("G0X120.40F480.00"));
        // The first Stop ends the turning; only then does Stop send M410.
        screen.findViewById(R.id.Platform_stopbtn).performClick();
        assertFalse(pan.commands().contains("M410"));
        screen.findViewById(R.id.Platform_stopbtn).performClick();
        assertTrue(pan.commands().contains("M410"));
    }

    /**
     * Both clicks come before any count is chosen and leave M114 as the last line. Once 8 is
     * chosen, Control writes its G98 line with P8.
     */
    @Test
    public void autoAndControlWaitForAPictureCount() throws InterruptedException {
        Rig rig = new Rig();
        DeviceStandIn pan = rig.connect("MicroRotator", "00:00:00:00:00:01");
        Activity screen = Robolectric.buildActivity(PlatformActivity.class, rig.openMode(2)).setup().get();

        screen.findViewById(R.id.platform_control).performClick();
        screen.findViewById(R.id.platform_auto).performClick();
        Thread.sleep(200); // Auto writes from a thread of its own
        DeviceStandIn.idle();
        assertEquals("M114", pan.lastCommand());

        screen.findViewById(R.id.platform_pictures).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        screen.findViewById(R.id.platform_control).performClick();
        assertEquals("G98F800S50.00P8", pan.lastCommand());
    }

    /**
     * After a pause and resume, the screen still takes progress replies (3 of the chosen 8).
     * Destroying it while turning stops further writes.
     */
    @Test
    public void progressShowsAfterAPauseAndClosingEndsTheTurning() throws InterruptedException {
        Rig rig = new Rig();
        DeviceStandIn pan = rig.connect("MicroRotator", "00:00:00:00:00:01");
        ActivityController<PlatformActivity> controller = Robolectric.buildActivity(PlatformActivity.class, rig.openMode(2)).setup();
        Activity screen = controller.get();
        screen.findViewById(R.id.platform_pictures).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);

        controller.pause().resume(); // e.g. a dialog over it: no stop and start
        pan.reply("I:3\n");
        assertEquals("3/8", text(screen, R.id.platform_currenprogresstextview));

        screen.findViewById(R.id.platform_right).performLongClick();
        pan.await("G0X");
        controller.pause().stop().destroy();
        // Lets a write already under way land before the count is taken; the 300 ms after it must
        // add no line.
        Thread.sleep(100);
        int sent = pan.commands().size();
        Thread.sleep(300);
        DeviceStandIn.idle();
        assertEquals(sent, pan.commands().size());
    }

    /**
     * Reads a view's text as a String for assertEquals.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
