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
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SliderAndPanActivityTest {
    private DeviceStandIn slider;
    private DeviceStandIn pan;
    private Intent intent;
    private ActivityController<SliderAndPanActivity> controller;
    private Activity screen;

    @After
    public void tearDown() {
        Rig.reset();
    }

    @Test
    public void abMoveMatchesBothAxesAndTheScreenKeepsTheRange() throws InterruptedException {
        open();
        setAB();
        assertEquals("160.00mm", text(R.id.slider_pan_sliderdistance));
        assertEquals("360.00°", text(R.id.slider_pan_pandistance));
        assertEquals("51.0s", text(R.id.slider_pan_duration));

        // At B: the pan head has the longer way to A, so it keeps its speed and leads.
        slider.commands().clear();
        pan.commands().clear();
        // The pan head has 400 to go and the slider 160, so the pan keeps F480 and T8.00. The
        // slider is scaled by 160 / 400 = 0.4, giving F192 and T3.20.
        screen.findViewById(R.id.slider_pan_seta).performClick();
        pan.await("G1X0.00F480.00");
        assertEquals(Arrays.asList("M204T8.00", "M204T3.20", "G1X20.00F192.00"), new ArrayList<>(slider.commands()));
        assertEquals(Arrays.asList("M204T8.00", "M204T8.00", "G1X0.00F480.00"), new ArrayList<>(pan.commands()));

        // A new screen opened from the same intent must still show the pan range.
        screen = Robolectric.buildActivity(SliderAndPanActivity.class, intent).setup().get();
        assertEquals("360.00°", text(R.id.slider_pan_pandistance));
    }

    @Test
    public void abLoopStartsG97OnBothWhenTheLeadArrivesAtA() throws InterruptedException {
        open();
        setAB();
        screen.findViewById(R.id.slider_pan_loopbtn).performLongClick();
        pan.await("G1X0.00F480.00");
        slider.commands().clear();
        pan.commands().clear();

        // Once both report arrival at A, each starts G97 with its own feed and its A and B as S
        // and K: the slider runs 20 to 180 at 192, the pan 0 to 400 at 480.
        slider.reply("Arv ok");
        pan.reply("Arv ok");
        pan.await("G97P50F480.00S0.00K400.00");
        assertEquals("G97P50F192.00S20.00K180.00", slider.lastCommand());
    }

    @Test
    public void rockerJogsTheAxisOfTheChosenTab() throws InterruptedException {
        open();
        slider.reply("X:20Y:0\r\n");
        pan.reply("X:10Y:0\r\n");
        // With the pan tab chosen, a rightward drag jogs the pan head 0.40 from 10, while the
        // slider's last command stays M204T100.
        screen.findViewById(R.id.slider_pan_panBtn).performClick();
        View rocker = screen.findViewById(R.id.slider_pan_rocker);
        float x = rocker.getWidth() / 2f + 50;
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
        pan.await("G0X10.40F480.00");
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals("M204T100", slider.lastCommand());
    }

    @Test
    public void positionsStillArriveAfterAPauseAndResume() {
        open();
        controller.pause().resume();
        setAB();
        assertEquals("160.00mm", text(R.id.slider_pan_sliderdistance));
        assertEquals("360.00°", text(R.id.slider_pan_pandistance));
    }

    @Test
    public void aMotionReportBeforeAnyABMoveTakesThePosition() {
        open();
        // A motion report with no A/B run yet is taken as the position. A is stored at 10, and the
        // slider range reads 190.00 mm, that is 200 - 10.
        screen.findViewById(R.id.slider_pan_homebtn).performClick();
        assertEquals("G28X", slider.lastCommand());
        slider.reply("Q:10ok");
        pan.reply("Q:0ok");
        screen.findViewById(R.id.slider_pan_seta).performLongClick();
        assertEquals("190.00mm", text(R.id.slider_pan_sliderdistance));
    }

    private void open() {
        Rig rig = new Rig();
        slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        pan = rig.connect("MicroRotator", "00:00:00:00:00:02");
        intent = rig.openMode(0);
        controller = Robolectric.buildActivity(SliderAndPanActivity.class, intent).setup();
        screen = controller.get();
    }

    /** A at slider 20 / pan 0 and B at slider 180 / pan 400, each stored on its own tab. */
    private void setAB() {
        slider.reply("X:20Y:0\r\n");
        pan.reply("X:0Y:0\r\n");
        // A long press stores the current position for the axis of the tab that is shown, so the
        // same button is pressed once per tab.
        screen.findViewById(R.id.slider_pan_seta).performLongClick();
        screen.findViewById(R.id.slider_pan_panBtn).performClick();
        screen.findViewById(R.id.slider_pan_seta).performLongClick();
        slider.reply("X:180Y:0\r\n");
        pan.reply("X:400Y:0\r\n");
        screen.findViewById(R.id.slider_pan_setb).performLongClick();
        screen.findViewById(R.id.slider_pan_sliderButton).performClick();
        screen.findViewById(R.id.slider_pan_setb).performLongClick();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
