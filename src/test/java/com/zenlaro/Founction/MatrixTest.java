/*
 * Robolectric tests of the Matrix grid screen, reached from the pan-and-tilt screen with two
 * rotator heads connected. open sets A and B from position replies, then builds Matrix from the
 * intent the parent started. Each test either reads the computed grid from text views or presses
 * play, feeds replies and checks each head's last command. tearDown calls the static Rig.reset
 * after every test.
 */
package com.zenlaro.Founction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.Motion.PanAndTitleActivity;
import com.zenlaro.R;
import com.zenlaro.Rig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatrixTest {
    /**
     * The first and second connected heads, set anew by each call to open.
     */
    private DeviceStandIn pan;
    private DeviceStandIn tilt;
    private Activity matrix;

    @After
    public void tearDown() {
        Rig.reset();
    }

    /**
     * The two counts multiply to the total: 5 columns × 4 rows = 20 pictures.
     */
    @Test
    public void spinnersGiveTheGrid() {
        open(50);
        select(R.id.matrix_picturespinner, 5); // APS-C Canon: 22.3 x 14.9 mm, crop 1.6
        select(R.id.matrix_focus_spinner, 11); // 24 mm
        select(R.id.matrix_overlapspinner, 1); // 20 %

        assertEquals("122.4°", text(R.id.horizontaldegree));
        assertEquals("5", text(R.id.matrix_horizontalpictures));
        assertEquals("32.4°", text(R.id.matrix_horizontalangle));
        assertEquals("30.5", text(R.id.matrix_horizontaloverlap));
        assertEquals("67.0°", text(R.id.verticaldegree));
        assertEquals("4", text(R.id.matrix_verticalpictures));
        assertEquals("22.0°", text(R.id.matrix_verticalangle));
        assertEquals("31.7", text(R.id.matrix_verticaloverlap));
        assertEquals("20张", text(R.id.matrix_totalcount));
    }

    /**
     * The G0 lines go out first; the grid lines only come later, so a 200 ms wait still finds G0
     * last. The pan grid line lists 30.00 and 4 before 22.50 and 3, and the tilt line lists them
     * the other way round.
     */
    @Test
    public void startWaitsForTheHeadsAtTheStartAndStopStopsBoth() throws InterruptedException {
        open(50); // full frame, 50 mm, 15 %: 4 x 3 pictures of 30° x 22.5°
        pan.reply("X:1Y:0\r\n");
        tilt.reply("X:0Y:0\r\n");
        matrix.findViewById(R.id.matrix_play).performClick();
        tilt.await("G0X0.00F800");
        assertEquals("G0X0.00F800", pan.lastCommand());
        Thread.sleep(200);
        DeviceStandIn.idle();
        assertEquals("the heads are still on their way", "G0X0.00F800", tilt.lastCommand());
        tilt.await("G96S22.50P3T30.00Q4C1R300D1000F800");
        assertEquals("G96S30.00P4T22.50Q3C0R300D1000F800", pan.lastCommand());

        // 3 pictures out of 4 × 3 = 12 is 25 %.
        pan.reply("T:3ok");
        assertEquals("25%", text(R.id.matrix_progress));

        // This second click stops the run. The later picture and position replies must not bring a
        // grid line back, so M410 stays last on both heads.
        matrix.findViewById(R.id.matrix_play).performClick();
        pan.reply("T:4ok");
        tilt.reply("X:30Y:0\r\n");
        assertEquals("M410", pan.lastCommand());
        assertEquals("M410", tilt.lastCommand());
        // Each head's reply after the stop makes it query its position with M114, and the play
        // button shows its start label again.
        pan.reply("Dn");
        tilt.reply("Dn");
        assertEquals("M114", pan.lastCommand());
        assertEquals("M114", tilt.lastCommand());
        assertEquals("开      始", text(R.id.matrix_play));
    }

    /**
     * With A and B at the same tilt there is one row. Where the two-row case had 22.50 and 3, the
     * pan line now carries 0.00 and 1.
     */
    @Test
    public void aSingleRowStartsWithAZeroTiltStep() {
        open(0); // full frame, 50 mm, 15 %: 4 x 1 pictures
        pan.reply("X:0Y:0\r\n");
        matrix.findViewById(R.id.matrix_play).performClick();
        assertEquals("G96S30.00P4T0.00Q1C0R300D1000F800", pan.lastCommand());
        assertEquals("G96S0.00P1T30.00Q4C1R300D1000F800", tilt.lastCommand());
    }

    /** Sets A at 0 / 0 and B at 100 / tiltB on the pan-and-tilt screen, and opens its grid. */
    private void open(int tiltB) {
        Rig rig = new Rig();
        pan = rig.connect("MicroRotator", "00:00:00:00:00:01");
        tilt = rig.connect("MicroRotator", "00:00:00:00:00:02");
        Activity parent = Robolectric.buildActivity(PanAndTitleActivity.class, rig.openMode(0)).setup().get();
        pan.reply("X:0Y:0\r\n");
        tilt.reply("X:0Y:0\r\n");
        // A long press stores the positions the heads replied last, so each pair of replies must
        // come before its press.
        parent.findViewById(R.id.pan_tilt_seta).performLongClick();
        pan.reply("X:100Y:0\r\n");
        tilt.reply("X:" + tiltB + "Y:0\r\n");
        parent.findViewById(R.id.pan_tilt_setb).performLongClick();
        parent.findViewById(R.id.pan_tilt_martrixbtn).performClick();
        // Matrix receives only what the parent put in the intent it started.
        matrix = Robolectric.buildActivity(Matrix.class, shadowOf(parent).getNextStartedActivity()).setup().get();
    }

    private void select(int spinner, int position) {
        ((Spinner) matrix.findViewById(spinner)).setSelection(position);
        // Idles so that work posted by the selection has run before any text is read.
        DeviceStandIn.idle();
    }

    private String text(int id) {
        return ((TextView) matrix.findViewById(id)).getText().toString();
    }
}
