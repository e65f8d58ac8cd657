package com.zenlaro.Motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.Founction.Stopmotion;
import com.zenlaro.Founction.Timelapse;
import com.zenlaro.Main.SearchActivity;
import com.zenlaro.R;
import com.zenlaro.Rig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanActivityTest {
    private DeviceStandIn pan;
    private ActivityController<PanActivity> controller;
    private PanActivity screen;

    @Before
    public void openThePanScreen() {
        Rig rig = new Rig();
        pan = rig.connect("MicroRotator", "00:00:00:00:00:02");
        // The controller is kept so the last test can pause, stop and destroy the screen.
        controller = Robolectric.buildActivity(PanActivity.class, rig.openMode(0)).setup().visible();
        screen = controller.get();
        DeviceStandIn.idle();
    }

    @After
    public void tearDown() {
        Rig.reset();
    }

    @Test
    public void opensAtItsPositionAndJogsWhileTheRockerIsHeld() throws InterruptedException {
        // Opening the screen sends M114 and M906X601.
        assertTrue(pan.commands().containsAll(Arrays.asList("M114", "M906X601")));
        pan.reply("X:100Y:0\r\n");
        // Rig.end gives the animation's final matrix values. atan2 of the skew and scale entries
        // gives the rotation, which must be 90° for position 100.
        float[] m = Rig.end(screen.findViewById(R.id.pan_CameraView).getAnimation());
        assertEquals(90, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.01);

        View rocker = screen.findViewById(R.id.pan_rockerview);
        // Pressing at the centre and then moving to x = 1 pushes the rocker to the left, which
        // jogs from 100 to 99.60 at 480.
        Rig.touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() / 2f);
        Rig.touch(rocker, MotionEvent.ACTION_MOVE, 1);
        String jog = pan.await("G0X99.60F480.00");
        Rig.touch(rocker, MotionEvent.ACTION_UP, 1);
        List<String> sent = pan.commands();
        // M204T100 must be sent before the jog command.
        assertTrue(sent.indexOf("M204T100") >= 0 && sent.indexOf("M204T100") < sent.indexOf(jog));
    }

    @Test
    public void setsAAndBAndGoesToEachUnlessMoving() throws InterruptedException {
        setAB(100, 300);
        // A at 100 and B at 300 show as 180.00° and 26.0s.
        assertEquals("180.00°", ((TextView) screen.findViewById(R.id.pan_Distance)).getText().toString());
        assertEquals("26.0s", ((TextView) screen.findViewById(R.id.pan_durationtextview)).getText().toString());

        screen.findViewById(R.id.pan_seta).performClick();
        assertEquals("G1X100.00F480.00", pan.await("G1X"));
        List<String> sent = pan.commands();
        // Going to A sends M204T8.00 just before the move.
        assertEquals("M204T8.00", sent.get(sent.size() - 2));

        // After a Q:150 reply, pressing B only shows a toast and sends nothing new. Once "Arv ok"
        // arrives, the same press moves to 300.
        pan.reply("Q:150ok");
        screen.findViewById(R.id.pan_setb).performClick();
        assertEquals("请稍后", ShadowToast.getTextOfLatestToast());
        assertEquals("G1X100.00F480.00", pan.lastCommand());
        pan.reply("Arv ok");
        screen.findViewById(R.id.pan_setb).performClick();
        assertEquals("G1X300.00F480.00", pan.await("G1X300"));
    }

    @Test
    public void loopRunsAThenBAndAClickStopsIt() throws InterruptedException {
        setAB(0, 200);
        screen.findViewById(R.id.pan_loopBtn).performClick();
        // The first loop press goes to A. After a Q: reply and an arrival it continues to B, and a
        // further press stops the head with M410.
        assertEquals("G1X0.00F480.00", pan.lastCommand());
        pan.reply("Q:10ok");
        pan.reply("Arv ok");
        assertEquals("G1X200.00F480.00", pan.await("G1X200"));

        screen.findViewById(R.id.pan_loopBtn).performClick();
        assertEquals("M410", pan.lastCommand());
    }

    @Test
    public void longPressLoopsBetweenAAndBAfterReachingA() throws InterruptedException {
        setAB(40, 240);
        screen.findViewById(R.id.pan_loopBtn).performLongClick();
        List<String> sent = pan.commands();
        // A long press first goes to A at 40 after M204T8.00. On arrival it sends G97 carrying A
        // as S40.00 and B as K240.00.
        assertEquals(Arrays.asList("M204T8.00", "G1X40.00F480.00"), sent.subList(sent.size() - 2, sent.size()));
        pan.reply("Arv ok");
        assertEquals("G97P50F480.00A100S40.00K240.00", pan.await("G97"));
    }

    @Test
    public void speedAccelerationAndPowerChangeWhatIsSent() throws InterruptedException {
        setAB(0, 200);
        ((SeekBar) screen.findViewById(R.id.pan_speedseekbar)).setProgress(25);
        ((SeekBar) screen.findViewById(R.id.pan_accSeekBar)).setProgress(50);
        screen.findViewById(R.id.pan_setb).performClick();
        // Speed progress 25 gives F240 instead of 480, and acceleration progress 50 gives
        // M204T2.00.
        assertEquals("G1X200.00F240.00", pan.await("G1X"));
        assertTrue(pan.commands().contains("M204T2.00"));

        NumberPickerView wheel = screen.findViewById(R.id.pan_powerlevelpicker);
        wheel.setValue(0);
        // The listener is called directly with old value 1 and new value 0; power 0 sends
        // M906X600.
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, 1, 0);
        assertEquals("M906X600", pan.lastCommand());
    }

    @Test
    public void timeLapseStopMotionAndUpOpenTheirScreens() {
        setAB(40, 240);
        screen.findViewById(R.id.pan_timelapseBtn).performClick();
        Intent timelapse = shadowOf(screen).getNextStartedActivity();
        assertEquals(Timelapse.class.getName(), timelapse.getComponent().getClassName());
        // The time-lapse intent carries B as PanMAX. The stop-motion intent carries A as PANMIN
        // and "PAN" as SPORTMODEL, and home opens the search screen.
        assertEquals(240f, timelapse.getFloatExtra("PanMAX", 0), 0);

        screen.findViewById(R.id.pan_stopmotionBtn).performClick();
        Intent stopmotion = shadowOf(screen).getNextStartedActivity();
        assertEquals(Stopmotion.class.getName(), stopmotion.getComponent().getClassName());
        assertEquals(40f, stopmotion.getFloatExtra("PANMIN", 0), 0);
        assertEquals("PAN", stopmotion.getStringExtra("SPORTMODEL"));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(SearchActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stopOnTheWayToAEndsTheABLoopWithoutFreezingTheScreen() throws InterruptedException {
        setAB(40, 240);
        screen.findViewById(R.id.pan_loopBtn).performLongClick();
        // The Q:100 reply means the head is still on its way to A when the loop button is clicked.
        pan.reply("Q:100ok");
        View loop = screen.findViewById(R.id.pan_loopBtn);
        long start = System.currentTimeMillis();
        loop.performClick();
        // The click must return within a second and disable the button. After the arrival, M410
        // follows within 300 ms.
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertFalse(loop.isEnabled());
        pan.reply("Arv ok");
        Thread.sleep(300);
        assertEquals("M410", pan.lastCommand());
    }

    @Test
    public void closingTheScreenWhileTheRockerIsHeldStopsTheJog() throws InterruptedException {
        View rocker = screen.findViewById(R.id.pan_rockerview);
        Rig.touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() / 2f);
        Rig.touch(rocker, MotionEvent.ACTION_MOVE, 1);
        pan.await("G0X");
        // After destroy, 150 ms lets in-flight commands land. No new command may appear over the
        // next 200 ms.
        controller.pause().stop().destroy();
        Thread.sleep(150);
        int n = pan.commands().size();
        Thread.sleep(200);
        assertEquals(n, pan.commands().size());
    }

    /**
     * The long press after each position reply stores that position as A, then as B.
     */
    private void setAB(int a, int b) {
        pan.reply("X:" + a + "Y:0\r\n");
        screen.findViewById(R.id.pan_seta).performLongClick();
        pan.reply("X:" + b + "Y:0\r\n");
        screen.findViewById(R.id.pan_setb).performLongClick();
    }
}
