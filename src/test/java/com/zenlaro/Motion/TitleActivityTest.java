package com.zenlaro.Motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.R;
import com.zenlaro.Rig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Tilt mode: one rotator, which is the pan device; the tilt screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
    private DeviceStandIn head;
    /**
     * Kept so a test can pause and resume the screen through its lifecycle.
     */
    private ActivityController<TitleActivity> controller;
    private TitleActivity screen;

    @Before
    public void openTheTiltScreen() {
        Rig rig = new Rig();
        head = rig.connect("MicroRotator", "00:00:00:00:00:02");
        // Position 1 is the second mode page, since RecyclerView positions start at 0. The Intent
        // returned is the one the search screen started, so the screen opens as the app would open
        // it.
        controller = Robolectric.buildActivity(TitleActivity.class, rig.openMode(1)).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // The BleManager singleton and the DeviceInfo devices are static, so without this the next
        // test would start with this test's connection.
        Rig.reset();
    }

    @Test
    public void opensWithThePositionAndPowerLevelOfTheHead() {
        // containsAll ignores order and any other commands sent, so this checks only that both
        // commands went out when the screen opened.
        assertTrue(head.commands().containsAll(Arrays.asList("M114", "M906X601")));
    }

    @Test
    public void longPressLoopsTheHeadBetweenAAndBAfterReachingA() throws InterruptedException {
        // Each position reply is stored by the long press that follows it. X:20 becomes A and
        // X:120 becomes B, which later show up as G1X20.00 and as S20.00…K120.00.
        head.reply("X:20Y:0\r\n");
        screen.findViewById(R.id.tilt_setabtn).performLongClick();
        head.reply("X:120Y:0\r\n");
        screen.findViewById(R.id.tilt_setbbtn).performLongClick();

        screen.findViewById(R.id.tilt_LoopBtn).performLongClick();
        List<String> sent = head.commands();
        // Before any arrival reply, the last two commands must end with the move to A, G1X20.00,
        // the 20 taken from the first position reply.
        assertEquals(Arrays.asList("M204T8.00", "G1X20.00F480.00"), sent.subList(sent.size() - 2, sent.size()));
        // The loop command goes out only after this arrival reply and not at once. The loop
        // therefore polls every 20 ms for up to 100 tries, about 2 s.
        head.reply("Arv ok");
        for (int i = 0; i < 100 && !head.lastCommand().startsWith("G97"); i++) {
            Thread.sleep(20);
        }
        assertEquals("G97P50F480.00A100S20.00K120.00", head.lastCommand());
    }

    @Test
    public void stopOnTheWayToAEndsTheABLoopWithoutFreezingTheScreen() throws InterruptedException {
        head.reply("X:20Y:0\r\n");
        screen.findViewById(R.id.tilt_setabtn).performLongClick();
        head.reply("X:120Y:0\r\n");
        screen.findViewById(R.id.tilt_setbbtn).performLongClick();
        screen.findViewById(R.id.tilt_LoopBtn).performLongClick();
        head.reply("Q:100ok");

        View loop = screen.findViewById(R.id.tilt_LoopBtn);
        // Timing the click checks that stopping returns within a second, instead of blocking the
        // main thread while the device answers.
        long start = System.currentTimeMillis();
        loop.performClick();
        assertTrue(System.currentTimeMillis() - start < 1000);
        // Stopping sends M410 and disables the loop button until the stop has finished.
        assertEquals("M410", head.lastCommand());
        assertFalse(loop.isEnabled());
        // An arrival reply after the stop must not resume the loop, so 300 ms later M410 must
        // still be the last command.
        head.reply("Arv ok");
        Thread.sleep(300);
        assertEquals("M410", head.lastCommand());
        // Re-enabling waits on main-looper tasks. idleFor advances that looper's clock by 2 s and
        // runs them, which Thread.sleep alone would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(loop.isEnabled());
    }

    @Test
    public void positionsStillArriveAfterAPauseAndResume() {
        head.reply("X:50Y:0\r\n");
        // The X:100 reply comes after the pause and resume, so the check fails if the screen stops
        // getting positions once it is resumed.
        controller.pause().resume();
        head.reply("X:100Y:0\r\n");
        float[] m = Rig.end(screen.findViewById(R.id.tilt_camera).getAnimation());
        // A rotation by θ puts cos θ at MSCALE_X and sin θ at MSKEW_Y, so their atan2 gives θ. For
        // example, cos 0 and sin 1 give 90°.
        assertEquals(90, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.01);
    }

    @Test
    public void commandsKeepTheDecimalPointUnderAGermanLocale() throws InterruptedException {
        Locale old = Locale.getDefault();
        // Under Locale.GERMANY a locale-dependent format writes 20,00, so the expected G1X20.00
        // checks that commands keep a decimal point. The finally block restores the old default so
        // later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            head.reply("X:20Y:0\r\n");
            screen.findViewById(R.id.tilt_setabtn).performLongClick();
            screen.findViewById(R.id.tilt_setabtn).performClick();
            assertEquals("G1X20.00F480.00", head.await("G1X"));
        } finally {
            Locale.setDefault(old);
        }
    }
}
