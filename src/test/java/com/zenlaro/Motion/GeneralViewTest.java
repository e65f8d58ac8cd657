/*
 * Tests the panorama screen reached from the pan-and-tilt screen with two rotator heads. open
 * builds the rig, sets the head positions, confirms the dialog and builds GeneralView from the
 * started intent. It stores both heads in the fields the tests read. Moves and shots are written
 * from a worker thread, so await polls a head's command list and advances the main looper between
 * polls. Each test feeds "Arv ok" from both heads to release the next shot and move, then compares
 * the full command lists.
 */
package com.zenlaro.Motion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.R;
import com.zenlaro.Rig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GeneralViewTest {
    /**
     * The shot command expected when the typed exposure is 2; the second test shows the value sent
     * without the exposure switch.
     */
    private static final String SHOT = "M6 2.000000";
    /**
     * Set by open and read by each test.
     */
    private DeviceStandIn pan;
    private DeviceStandIn tilt;

    @After
    public void tearDown() {
        Rig.reset();
    }

    @Test
    public void panoramaTakesEveryPictureWithTheTypedExposure() throws InterruptedException {
        Activity screen = open();
        screen.findViewById(R.id.exposure_switch).performClick();
        ((EditText) screen.findViewById(R.id.shutter_time)).setText("2");
        ((EditText) screen.findViewById(R.id.HorizantalPicturesEdit)).setText("1");
        // One horizontal picture with the exposure settings above gives a total of 2 and the
        // duration shown.
        assertEquals("2", ((TextView) screen.findViewById(R.id.general_total_pictures)).getText().toString());
        assertEquals("00 : 01 : 10  ", ((TextView) screen.findViewById(R.id.duration_time)).getText().toString());
        // The camera test button sends one shot to each head.
        screen.findViewById(R.id.Camera_testBtn).performClick();
        assertEquals(SHOT, pan.lastCommand());
        assertEquals(SHOT, tilt.lastCommand());

        // One picture straight up, one at the horizon after a turn; each head reports its arrival.
        pan.commands().clear();
        tilt.commands().clear();
        screen.findViewById(R.id.General_Start_Btn).performClick();
        assertEquals("G1 X100.00 F768.00", pan.lastCommand());
        assertEquals("G1 X50.00 F768.00", tilt.lastCommand());
        tilt.reply("Arv ok");
        pan.reply("Arv ok");
        // After both arrivals, each head gets a shot and then its next move: pan to 500, tilt to
        // 150.
        await(tilt, 3);
        assertEquals(Arrays.asList("G1 X100.00 F768.00", SHOT, "G1 X500.00 F768.00"), pan.commands());
        assertEquals(Arrays.asList("G1 X50.00 F768.00", SHOT, "G1 X150.00 F768.00"), tilt.commands());
        // A second pair of arrivals gives the final shot and no further move.
        pan.reply("Arv ok");
        tilt.reply("Arv ok");
        await(tilt, 4);
        assertEquals(Arrays.asList("G1 X100.00 F768.00", SHOT, "G1 X500.00 F768.00", SHOT), pan.commands());
        assertEquals(Arrays.asList("G1 X50.00 F768.00", SHOT, "G1 X150.00 F768.00", SHOT), tilt.commands());
    }

    @Test
    public void emptyFieldsCountAsZeroAndMovesKeepTheDecimalPoint() throws InterruptedException {
        Locale old = Locale.getDefault();
        // Germany's locale uses a comma as the decimal separator, so the "100.00" forms below show
        // that moves are still written with a point.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity screen = open();
            // The elevation count is typed before the horizontal one, and the elevation angle is left empty (0°).
            ((EditText) screen.findViewById(R.id.Elevation_pictures_edit)).setText("1");
            ((EditText) screen.findViewById(R.id.HorizantalPicturesEdit)).setText("1");
            // Elevation 1 and horizontal 1, with the angle left empty, give 3 pictures.
            assertEquals("3", ((TextView) screen.findViewById(R.id.general_total_pictures)).getText().toString());

            pan.commands().clear();
            tilt.commands().clear();
            screen.findViewById(R.id.General_Start_Btn).performClick();
            tilt.reply("Arv ok");
            pan.reply("Arv ok");
            await(tilt, 3);
            // Without the exposure switch, the shot carries 0.300000.
            assertEquals(Arrays.asList("G1 X100.00 F768.00", "M6 0.300000", "G1 X500.00 F768.00"), pan.commands());
            assertEquals(Arrays.asList("G1 X50.00 F768.00", "M6 0.300000", "G1 X150.00 F768.00"), tilt.commands());
        } finally {
            // Restores the default locale so later tests format as before.
            Locale.setDefault(old);
        }
    }

    /** Opens the panorama screen from the pan-and-tilt screen, with the pan head at 100 and the tilt head at 150. */
    private Activity open() {
        Rig rig = new Rig();
        pan = rig.connect("MicroRotator", "00:00:00:00:00:01");
        tilt = rig.connect("MicroRotator", "00:00:00:00:00:02");
        Activity parent = Robolectric.buildActivity(PanAndTitleActivity.class, rig.openMode(0)).setup().get();
        pan.reply("X:100Y:0\r\n");
        tilt.reply("X:150Y:0\r\n");
        // The panorama button raises a dialog; its positive button starts GeneralView, and that
        // intent is used to build the screen returned.
        parent.findViewById(R.id.Genneral_Button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceStandIn.idle();
        return Robolectric.buildActivity(GeneralView.class, shadowOf(parent).getNextStartedActivity()).setup().get();
    }

    /** The shots are written from a worker thread: waits up to 3 s for the device's n-th command. */
    private static void await(DeviceStandIn device, int n) throws InterruptedException {
        // 150 tries of 20 ms give the 3 s limit. On timeout it simply returns, and the caller's
        // list assertion then fails.
        for (int i = 0; i < 150 && device.commands().size() < n; i++) {
            Thread.sleep(20);
            DeviceStandIn.idle();
        }
        Thread.sleep(20); // the worker finishes the step it wrote the command in
    }
}
