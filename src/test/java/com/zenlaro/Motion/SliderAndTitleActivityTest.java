package com.zenlaro.Motion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.R;
import com.zenlaro.Rig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SliderAndTitleActivityTest {
    private DeviceStandIn slider;
    private DeviceStandIn tilt;
    private Intent intent;
    private Activity screen;

    @After
    public void tearDown() {
        Rig.reset();
    }

    @Test
    public void abMoveMatchesBothAxesAndTheScreenKeepsTheRange() throws InterruptedException {
        open();
        setAB();
        assertEquals("160.00mm", text(R.id.slider_tilt_sliderdistance));
        assertEquals("360.00°", text(R.id.slider_tilt_tiltdistance));
        assertEquals("51.0s", text(R.id.slider_tilt_durationtime));

        // At B: the tilt head has the longer way to A, so it keeps its speed and leads.
        slider.commands().clear();
        tilt.commands().clear();
        // The tilt head has 400 to go to A and the slider 160, so the slider gets 480 × 160 / 400
        // = 192 and 8 × 0.4 = 3.20.
        screen.findViewById(R.id.slider_tilt_setabtn).performClick();
        tilt.await("G1X0.00F480.00");
        assertEquals(Arrays.asList("M204T8.00", "M204T3.20", "G1X20.00F192.00"), new ArrayList<>(slider.commands()));
        assertEquals(Arrays.asList("M204T8.00", "M204T8.00", "G1X0.00F480.00"), new ArrayList<>(tilt.commands()));

        // At A: a second tap has no way to go on either axis, and each keeps its own speed.
        slider.reply("X:20Y:0\r\n");
        tilt.reply("X:0Y:0\r\n");
        slider.commands().clear();
        tilt.commands().clear();
        screen.findViewById(R.id.slider_tilt_setabtn).performClick();
        tilt.await("G1X0.00F480.00");
        assertEquals(Arrays.asList("M204T8.00", "M204T8.00", "G1X20.00F480.00"), new ArrayList<>(slider.commands()));

        // A screen reopened from the same intent must keep the 360° tilt range.
        screen = Robolectric.buildActivity(SliderAndTitleActivity.class, intent).setup().get();
        assertEquals("360.00°", text(R.id.slider_tilt_tiltdistance));
    }

    @Test
    public void motionReportsDuringAJogBeforeAnyRunLeaveTheTargetAhead() throws InterruptedException {
        open();
        slider.reply("X:20Y:0\r\n");
        View rocker = screen.findViewById(R.id.slider_tilt_rockerview);
        float x = rocker.getWidth() / 2f + 50;
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
        // Each jog tick moves the target 0.40 past 20: 20.40, 20.80, 21.20.
        slider.await("G0X21.20F480.00");
        // The slider reports where it is on its way, behind the target.
        slider.reply("Q:20ok");
        // After a report of 20, behind the target, the jog carries on from the target to 22.00
        // instead of starting again at 20, so 20.40 is sent just once.
        slider.await("G0X22.00F480.00");
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals(1, Collections.frequency(slider.commands(), "G0X20.40F480.00"));
    }

    private void open() {
        Rig rig = new Rig();
        slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        tilt = rig.connect("MicroRotator", "00:00:00:00:00:02");
        // Mode 1 opens this screen, where the other tests here use mode 0.
        intent = rig.openMode(1);
        screen = Robolectric.buildActivity(SliderAndTitleActivity.class, intent).setup().get();
    }

    /** A at slider 20 / tilt 0 and B at slider 180 / tilt 400, each stored on its own tab. */
    private void setAB() {
        slider.reply("X:20Y:0\r\n");
        tilt.reply("X:0Y:0\r\n");
        screen.findViewById(R.id.slider_tilt_setabtn).performLongClick();
        screen.findViewById(R.id.slider_tilt_tilt).performClick();
        screen.findViewById(R.id.slider_tilt_setabtn).performLongClick();
        slider.reply("X:180Y:0\r\n");
        tilt.reply("X:400Y:0\r\n");
        screen.findViewById(R.id.slider_tilt_setbbtn).performLongClick();
        screen.findViewById(R.id.slider_tilt_slider).performClick();
        screen.findViewById(R.id.slider_tilt_setbbtn).performLongClick();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
