package com.zenlaro.Motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    private void open() {
        Rig rig = new Rig();
        pan = rig.connect("MicroRotator", "00:00:00:00:00:01");
        tilt = rig.connect("MicroRotator", "00:00:00:00:00:02");
        screen = Robolectric.buildActivity(PanAndTitleActivity.class, rig.openMode(0)).setup().get();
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

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
