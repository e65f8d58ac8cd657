package com.zenlaro.Motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.R;
import com.zenlaro.Rig;
import com.zenlaro.Tool.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PanAndTitleActivityTest {
    private DeviceStandIn pan;
    private DeviceStandIn tilt;
    private Activity screen;

    @After
    public void tearDown() {
        Rig.reset();
    }

    @Test
    public void abMoveMatchesBothHeads() throws InterruptedException {
        open();
        setAB();
        assertEquals("90.00°", text(R.id.pan_tilt_pandistance));
        assertEquals("180.00°", text(R.id.pan_tilt_tiltdistance));
        assertEquals("26.0s", text(R.id.pan_tilt_durationtime));

        // From B the tilt head has the longer way back, so it leads and the pan head follows at half.
        screen.findViewById(R.id.pan_tilt_seta).performClick();
        pan.await("G1X0.00F240.00");
        assertEquals(Arrays.asList("M204T8.00", "G1X0.00F480.00"), new ArrayList<>(tilt.commands()));
        assertEquals(Arrays.asList("M204T4.00", "G1X0.00F240.00"), new ArrayList<>(pan.commands()));

        // At A: a second tap has no way to go on either head, and each keeps its own speed.
        pan.reply("X:0Y:0\r\n");
        tilt.reply("X:0Y:0\r\n");
        pan.commands().clear();
        tilt.commands().clear();
        screen.findViewById(R.id.pan_tilt_seta).performClick();
        pan.await("G1X0.00F480.00");
        assertEquals(Arrays.asList("M204T8.00", "G1X0.00F480.00"), new ArrayList<>(pan.commands()));
    }

    @Test
    public void loopGoesOnToBWhenTheLeadArrivesAtA() throws InterruptedException {
        open();
        setAB();
        // The pan head leads to A (pan receiver), then the tilt head leads to A (tilt receiver);
        // either way the tilt head leads on to B.
        for (DeviceStandIn lead : Arrays.asList(pan, tilt)) {
            pan.reply(lead == pan ? "X:300Y:0\r\n" : "X:20Y:0\r\n");
            tilt.reply(lead == pan ? "X:50Y:0\r\n" : "X:300Y:0\r\n");
            screen.findViewById(R.id.pan_tilt_loopbtn).performClick();
            (lead == pan ? tilt : pan).await(lead == pan ? "G1X0.00F80.00" : "G1X0.00F32.00");
            pan.commands().clear();
            tilt.commands().clear();

            lead.reply("Arv ok");
            pan.await("G1X100.00F240.00");
            assertEquals(Arrays.asList("M204T8.00", "G1X200.00F480.00"), new ArrayList<>(tilt.commands()));
            assertEquals(Arrays.asList("M204T4.00", "G1X100.00F240.00"), new ArrayList<>(pan.commands()));
        }
    }

    @Test
    public void powerGoesToBothHeadsAndChangeSwapsThem() {
        open();
        assertTrue(pan.commands().contains("M906X601"));
        assertTrue(tilt.commands().contains("M906X601"));

        screen.findViewById(R.id.pan_tilt_changebtn).performClick();
        assertEquals(tilt.mac, DeviceInfo.getPanDevice().getMac());
        assertEquals(pan.mac, DeviceInfo.getTitleDevice().getMac());
        assertEquals("G92 X0", pan.lastCommand());
        assertEquals("G92 X0", tilt.lastCommand());
    }

    @Test
    public void joystickUpRightJogsBothHeadsFromWhereTheyAre() throws InterruptedException {
        open();
        pan.reply("X:100Y:0\r\n");
        tilt.reply("X:50Y:0\r\n");
        View rocker = screen.findViewById(R.id.pan_tilt_rocker);
        float x = rocker.getWidth() / 2f + 20;
        float y = rocker.getHeight() / 2f - 20;
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tilt.await("G0X49.60F480.00");
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(pan.commands().contains("G0X100.40F480.00"));
        assertEquals("M204T100", tilt.commands().get(tilt.commands().indexOf("G0X49.60F480.00") - 1));
    }

    @Test
    public void directionButtonsStopWhenTheTouchIsCancelledAndJogTogether() throws InterruptedException {
        open();
        pan.reply("X:100Y:0\r\n");
        tilt.reply("X:50Y:0\r\n");
        View right = screen.findViewById(R.id.pan_tilt_right);
        View up = screen.findViewById(R.id.pan_tilt_up);
        Rig.touch(right, MotionEvent.ACTION_DOWN, 1);
        pan.await("G0X100.40F480.00");
        // The system takes the touch away (e.g. a dialog opens): the jog ends as on release.
        Rig.touch(right, MotionEvent.ACTION_CANCEL, 1);
        waitTicks();
        int sent = pan.commands().size();
        waitTicks();
        assertEquals(sent, pan.commands().size());

        // A second finger on another button while the first is held.
        Rig.touch(right, MotionEvent.ACTION_DOWN, 1);
        Rig.touch(up, MotionEvent.ACTION_DOWN, 1);
        tilt.await("G0X49.60F480.00");
        Rig.touch(up, MotionEvent.ACTION_UP, 1);
        Rig.touch(right, MotionEvent.ACTION_UP, 1);
        assertTrue(pan.commands().contains("G0X100.40F480.00"));

        // Before any A/B run the head reports its motion and arrival: the screen takes them.
        pan.reply("Q:101ok");
        pan.reply("Arv ok");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void noReceiverIsLeftAfterRestartsAndDestroy() {
        ActivityController<PanAndTitleActivity> controller = open();
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver.getClass().getName().startsWith(PanAndTitleActivity.class.getName()));
        }
    }

    private ActivityController<PanAndTitleActivity> open() {
        Rig rig = new Rig();
        pan = rig.connect("MicroRotator", "00:00:00:00:00:01");
        tilt = rig.connect("MicroRotator", "00:00:00:00:00:02");
        ActivityController<PanAndTitleActivity> controller = Robolectric.buildActivity(PanAndTitleActivity.class, rig.openMode(0)).setup();
        screen = controller.get();
        return controller;
    }

    /** A at pan 0 / tilt 0, B at pan 100 / tilt 200; the screen is left at B. */
    private void setAB() {
        pan.reply("X:0Y:0\r\n");
        tilt.reply("X:0Y:0\r\n");
        screen.findViewById(R.id.pan_tilt_seta).performLongClick();
        pan.reply("X:100Y:0\r\n");
        tilt.reply("X:200Y:0\r\n");
        screen.findViewById(R.id.pan_tilt_setb).performLongClick();
        pan.commands().clear();
        tilt.commands().clear();
    }

    /** Lets the 50 ms jog timer tick a few times and delivers what it wrote. */
    private static void waitTicks() throws InterruptedException {
        Thread.sleep(200);
        DeviceStandIn.idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
