package com.zenlaro.Motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.Founction.Stopmotion;
import com.zenlaro.Founction.Timelapse;
import com.zenlaro.Main.SearchActivity;
import com.zenlaro.Main.SliderLength;
import com.zenlaro.R;
import com.zenlaro.Rig;
import com.zenlaro.Tool.Rockerview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SliderActivityTest {
    /**
     * Built anew in openTheSearch before every test, so no test sees devices connected by another.
     */
    private Rig rig;
    private DeviceStandIn slider;
    /**
     * Kept so tests can drive pause, resume, stop and destroy on the same screen.
     */
    private ActivityController<SliderActivity> controller;
    private SliderActivity screen;

    @Before
    public void openTheSearch() {
        rig = new Rig();
    }

    private void open(String name) {
        slider = rig.connect(name, "00:00:00:00:00:01");
        Intent intent = rig.openMode(0);
        // For this name the mode intent leads to SliderLength first; tapping its middle button
        // starts SliderActivity, and the intent it started is the one used below.
        if (name.equals("CarbonSlider")) {
            SliderLength length = Robolectric.buildActivity(SliderLength.class, intent).setup().get();
            length.findViewById(R.id.middlebt).performClick();
            intent = shadowOf(length).getNextStartedActivity();
        }
        // visible() attaches and lays out the views, so the rocker and the image have the widths
        // that the touch and marker checks use.
        controller = Robolectric.buildActivity(SliderActivity.class, intent).setup().visible();
        screen = controller.get();
        // Delivers what the screen wrote while opening, so the first command checks see it.
        DeviceStandIn.idle();
    }

    /**
     * Each long press stores the position reported just before it: setAB(40, 150) leaves A at 40
     * and B at 150.
     */
    private void setAB(int a, int b) {
        slider.reply("X:" + a + "Y:0\r\n");
        screen.findViewById(R.id.setabtn).performLongClick();
        slider.reply("X:" + b + "Y:0\r\n");
        screen.findViewById(R.id.setbbtn).performLongClick();
    }

    @After
    public void tearDown() {
        Rig.reset();
    }

    @Test
    public void opensAtItsPositionAndJogsWhileTheRockerIsHeld() throws InterruptedException {
        open("MicroSlider");
        // Opening must ask for the position and set the power level.
        assertTrue(slider.commands().containsAll(Arrays.asList("M114", "M906X601")));
        slider.reply("X:120Y:0\r\n");
        // Position 120 on the default range of 0 to 200 puts the camera marker at 120 / 200 = 0.6
        // of the image width once its animation ends.
        float[] m = Rig.end(screen.findViewById(R.id.slidercamera).getAnimation());
        assertEquals(0.6f, m[Matrix.MTRANS_X] / screen.findViewById(R.id.SliderImage).getWidth(), 0.01f);

        View rocker = screen.findViewById(R.id.FrameRockerView);
        // Pressing at the centre and dragging to the right edge asks for a jog to the right.
        Rig.touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() / 2f);
        Rig.touch(rocker, MotionEvent.ACTION_MOVE, rocker.getWidth() - 1);
        // The jog steps 0.40 past the reported 120, at the default feed of 480.
        String jog = slider.await("G0X120.40F480.00");
        Rig.touch(rocker, MotionEvent.ACTION_UP, rocker.getWidth() - 1);
        List<String> sent = slider.commands();
        // The acceleration command M204T100 must be written before the first jog move.
        assertTrue(sent.indexOf("M204T100") >= 0 && sent.indexOf("M204T100") < sent.indexOf(jog));
        // After release, the count taken after 150 ms must not grow over the next 200 ms, which
        // shows the jog timer has stopped.
        Thread.sleep(150);
        int n = sent.size();
        Thread.sleep(200);
        assertEquals(n, sent.size());
    }

    @Test
    public void aCancelledRockerTouchStopsTheJogAsARelease() throws InterruptedException {
        open("MicroSlider");
        View rocker = screen.findViewById(R.id.FrameRockerView);
        Rig.touch(rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() / 2f);
        Rig.touch(rocker, MotionEvent.ACTION_MOVE, rocker.getWidth() - 1);
        slider.await("G0X");
        // A cancel must end the jog just as a release does, with no commands written after a short
        // settle.
        Rig.touch(rocker, MotionEvent.ACTION_CANCEL, rocker.getWidth() - 1);
        Thread.sleep(150);
        int n = slider.commands().size();
        Thread.sleep(200);
        assertEquals(n, slider.commands().size());
    }

    @Test
    public void rockerStopsRedrawingWhenTheScreenIsDestroyed() throws InterruptedException {
        // Counts the redraw threads before the screen exists, so threads left from earlier work
        // don't skew the comparison.
        int before = redrawThreads();
        rig.connect("MicroSlider", "00:00:00:00:00:01");
        Robolectric.buildActivity(SliderActivity.class, rig.openMode(0)).setup().visible().destroy();
        // Gives the redraw thread time to end after destroy.
        Thread.sleep(100);
        assertEquals(before, redrawThreads());
    }

    /**
     * Counts live threads whose stack holds any frame from Rockerview or a class nested in it; the
     * break counts each thread at most once.
     */
    private static int redrawThreads() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(Rockerview.class.getName())) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    @Test
    public void setsAAndBAndGoesToEachUnlessMoving() throws InterruptedException {
        open("MicroSlider");
        setAB(40, 150);
        // 150 - 40 = 110.00 mm.
        assertEquals("110.00mm", ((TextView) screen.findViewById(R.id.slider_Distance)).getText().toString());
        assertEquals("14.8s", ((TextView) screen.findViewById(R.id.durationtextview)).getText().toString());

        // Going to A writes M204T8.00 and then the move at the default feed of 480.
        screen.findViewById(R.id.setabtn).performClick();
        assertEquals("G1X40.00F480.00", slider.await("G1X"));
        List<String> sent = slider.commands();
        assertEquals("M204T8.00", sent.get(sent.size() - 2));

        // While this Q report stands, tapping B only shows the toast and the last command is still
        // the move to 40; after "Arv ok" the same tap moves to 150.
        slider.reply("Q:60ok");
        screen.findViewById(R.id.setbbtn).performClick();
        assertEquals("请稍后", ShadowToast.getTextOfLatestToast());
        assertEquals("G1X40.00F480.00", sent.get(sent.size() - 1));
        slider.reply("Arv ok");
        screen.findViewById(R.id.setbbtn).performClick();
        assertEquals("G1X150.00F480.00", slider.await("G1X150"));
    }

    @Test
    public void loopRunsAThenBAndAClickStopsIt() {
        open("MicroSlider");
        screen.findViewById(R.id.loopbtn).performClick();
        // With no A or B stored, the loop first runs to A at 0.
        assertEquals("G1X0.00F480.00", slider.lastCommand());
        slider.reply("Q:10ok");
        // After a motion report and the arrival at A, the loop goes on to B at 200.
        slider.reply("Arv ok");
        assertEquals("G1X200.00F480.00", slider.lastCommand());
        slider.reply("Q:120ok");

        // A tap during the run stops it, and the last two commands written are both M410.
        screen.findViewById(R.id.loopbtn).performClick();
        List<String> sent = slider.commands();
        assertEquals(Arrays.asList("M410", "M410"), sent.subList(sent.size() - 2, sent.size()));
    }

    @Test
    public void loopStopsWhenClickedOnItsWayToB() throws InterruptedException {
        open("MicroSlider");
        setAB(40, 150);
        screen.findViewById(R.id.loopbtn).performClick();
        slider.reply("Q:60ok");
        slider.reply("Arv ok");
        assertEquals("G1X150.00F480.00", slider.await("G1X150"));

        // Stopping on the way to B ends with M410 as the last command.
        screen.findViewById(R.id.loopbtn).performClick();
        assertEquals("M410", slider.lastCommand());
    }

    @Test
    public void longPressLoopsFromAAtOnceOrAfterGoingThere() throws InterruptedException {
        open("MicroSlider");
        // From 50, off A at 0, a long press sets the acceleration and goes to A first; on arrival
        // it starts the G97 loop between 0 and 200.
        slider.reply("X:50Y:0\r\n");
        screen.findViewById(R.id.loopbtn).performLongClick();
        assertEquals("M204T8.00", slider.lastCommand());
        assertEquals("G1X0.00F480.00", slider.await("G1X"));
        slider.reply("Arv ok");
        assertEquals("G97P50F480.00A100S0.00K200.00", slider.lastCommand());

        // Already at A, the long press starts the G97 loop at once, with no move to A.
        slider.reply("X:0Y:0\r\n");
        screen.findViewById(R.id.loopbtn).performLongClick();
        assertEquals("G97P50F480.0A8.00S0.0K200.0", slider.await("G97P50F480.0A"));
    }

    @Test
    public void speedAccelerationPowerAndHomeChangeWhatIsSent() throws InterruptedException {
        open("MicroSlider");
        ((EditText) screen.findViewById(R.id.speedtextedit)).setText("25");
        ((SeekBar) screen.findViewById(R.id.accSeekBar)).setProgress(50);
        // Speed 25 and acceleration progress 50 give feed 240 and M204T2.00 instead of the
        // defaults 480 and M204T8.00. With 100 in the field the feed is 960, so in these cases the
        // feed scales at 9.6 per unit of speed.
        screen.findViewById(R.id.setbbtn).performClick();
        assertEquals("G1X200.00F240.00", slider.await("G1X"));
        assertTrue(slider.commands().contains("M204T2.00"));

        // Turning the power picker to 2 writes M906X602, against M906X601 at opening.
        Rig.turn(screen.findViewById(R.id.pan_powerlevelpicker), 2);
        assertEquals("M906X602", slider.lastCommand());
        screen.findViewById(R.id.homebtn).performClick();
        assertEquals("G28X", slider.lastCommand());
    }

    @Test
    public void timeLapseStopMotionAndUpOpenTheirScreens() {
        open("MicroSlider");
        // The position reported here, 30, is what the stop-motion intent must carry.
        slider.reply("X:30Y:0\r\n");
        screen.findViewById(R.id.timelapseBtn).performClick();
        Intent timelapse = shadowOf(screen).getNextStartedActivity();
        assertEquals(Timelapse.class.getName(), timelapse.getComponent().getClassName());
        // SliderMAX carries the full range of 200.
        assertEquals(200f, timelapse.getFloatExtra("SliderMAX", 0), 0);
        assertEquals("slider", timelapse.getStringExtra("SPORTMODEL"));

        screen.findViewById(R.id.stopmotionBtn).performClick();
        Intent stopmotion = shadowOf(screen).getNextStartedActivity();
        assertEquals(Stopmotion.class.getName(), stopmotion.getComponent().getClassName());
        assertEquals(30f, stopmotion.getFloatExtra("CurrentSliderPosition", 0), 0);
        assertEquals(480f, stopmotion.getFloatExtra("SLIDERSPEED", 0), 0);
        // Opening stop motion writes M204T100 last.
        assertEquals("M204T100", slider.lastCommand());

        // The Up item returns to SearchActivity and finishes the screen; after that the home
        // button must not write G28X.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(SearchActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        screen.findViewById(R.id.homebtn).performClick();
        assertFalse(slider.commands().contains("G28X"));
    }

    @Test
    public void carbonSliderKeepsItsModelAndGoesUpToItsLength() {
        open("CarbonSlider");
        screen.findViewById(R.id.timelapseBtn).performClick();
        // For this name the time-lapse intent carries the model in upper case, and Up returns to
        // SliderLength instead of SearchActivity; the home button still writes G28X afterwards.
        assertEquals("SLIDER", shadowOf(screen).getNextStartedActivity().getStringExtra("SPORTMODEL"));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(SliderLength.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.homebtn).performClick();
        assertEquals("G28X", slider.lastCommand());
    }

    @Test
    public void receiversComeBackAfterAPauseAndGoAtDestroy() {
        open("MicroSlider");
        // Positions set after a pause and resume must still update the distance, so the screen
        // takes replies again after resume.
        controller.pause().resume();
        setAB(40, 150);
        assertEquals("110.00mm", ((TextView) screen.findViewById(R.id.slider_Distance)).getText().toString());

        controller.pause().stop().destroy();
        // After destroy, no registered receiver may be SliderActivity or a class nested in it,
        // which the name prefix catches.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertFalse(w.getBroadcastReceiver().getClass().getName().startsWith(SliderActivity.class.getName()));
        }
    }

    @Test
    public void speedFieldTakesALoneDotAndSettlesAtAHundred() throws InterruptedException {
        open("MicroSlider");
        EditText speed = screen.findViewById(R.id.speedtextedit);
        // A lone dot must be accepted. The main looper is advanced 3.1 s after each step so that
        // the work posted on it runs before the next step.
        speed.setText(".");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        speed.setText("100");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        speed.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(speed.hasFocus());
        screen.findViewById(R.id.setbbtn).performClick();
        // With 100 in the field the feed is 960, twice the default.
        assertEquals("G1X200.00F960.00", slider.await("G1X"));
    }
}
