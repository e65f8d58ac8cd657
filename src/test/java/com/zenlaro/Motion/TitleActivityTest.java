package com.zenlaro.Motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.R;
import com.zenlaro.Rig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Tilt mode: one rotator, which is the pan device; the tilt screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
    private DeviceStandIn head;
    private TitleActivity screen;

    @Before
    public void openTheTiltScreen() {
        Rig rig = new Rig();
        head = rig.connect("MicroRotator", "00:00:00:00:00:02");
        screen = Robolectric.buildActivity(TitleActivity.class, rig.openMode(1)).setup().get();
    }

    @After
    public void tearDown() {
        Rig.reset();
    }

    @Test
    public void opensWithThePositionAndPowerLevelOfTheHead() {
        assertTrue(head.commands().containsAll(Arrays.asList("M114", "M906X601")));
    }

    @Test
    public void longPressLoopsTheHeadBetweenAAndBAfterReachingA() throws InterruptedException {
        head.reply("X:20Y:0\r\n");
        screen.findViewById(R.id.tilt_setabtn).performLongClick();
        head.reply("X:120Y:0\r\n");
        screen.findViewById(R.id.tilt_setbbtn).performLongClick();

        screen.findViewById(R.id.tilt_LoopBtn).performLongClick();
        List<String> sent = head.commands();
        assertEquals(Arrays.asList("M204T8.00", "G1X20.00F480.00"), sent.subList(sent.size() - 2, sent.size()));
        head.reply("Arv ok");
        for (int i = 0; i < 100 && !head.lastCommand().startsWith("G97"); i++) {
            Thread.sleep(20);
        }
        assertEquals("G97P50F480.00A100S20.00K120.00", head.lastCommand());
    }
}
