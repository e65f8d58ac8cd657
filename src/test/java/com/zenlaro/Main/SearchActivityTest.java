/*
 * Checks the device search screen through a Rig. It covers which advertised devices are listed,
 * how connecting and dropping devices changes the mode pages, and which screen and extras each
 * mode opens. It also covers how device replies become app broadcasts and how dropped devices are
 * reconnected or given up. The reconnection tests sleep in real time against a ten-second window,
 * then call DeviceStandIn.idle so the resulting main-looper work runs before the dialogs are
 * checked.
 */
package com.zenlaro.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenlaro.DeviceStandIn;
import com.zenlaro.Motion.PanActivity;
import com.zenlaro.Motion.SliderActivity;
import com.zenlaro.Motion.SliderAndPanActivity;
import com.zenlaro.Motion.SliderAndTitleActivity;
import com.zenlaro.R;
import com.zenlaro.Rig;
import com.zenlaro.Tool.BottomLineLayout;
import com.zenlaro.Tool.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @After
    public void tearDown() {
        Rig.reset();
    }

    @Test
    public void listsOnlyTheRigsDevicesOncePerScan() {
        Rig rig = new Rig();
        // The slider advertises twice and a device with another name advertises once; only the two
        // rig devices are listed, each once.
        DeviceStandIn slider = new DeviceStandIn("MicroSlider", "00:00:00:00:00:01");
        slider.advertise();
        slider.advertise();
        new DeviceStandIn("Headphones", "00:00:00:00:00:02").advertise();
        new DeviceStandIn("MicroRotator", "00:00:00:00:00:03").advertise();

        assertEquals(2, rig.devices().getAdapter().getItemCount());
        // Tapping the rotator's row switches that row's image to the small rotator drawable.
        Rig.tap(rig.devices(), 1);
        ImageView image = rig.devices().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.contentimageview);
        assertEquals(R.drawable.rotatorsmall, shadowOf(image.getDrawable()).getCreatedFromResId());

        Button searching = rig.search.findViewById(R.id.searchingBtn);
        // Pressing the button while searching changes its label and hides the search image. An
        // advertisement arriving afterwards is still listed, giving 3 rows.
        searching.performClick();
        assertEquals("开始搜索", searching.getText().toString());
        assertEquals(View.GONE, rig.search.findViewById(R.id.searchimage).getVisibility());
        new DeviceStandIn("CarbonSlider", "00:00:00:00:00:04").advertise();
        assertEquals(3, rig.devices().getAdapter().getItemCount());
    }

    @Test
    public void modeFollowsTheConnectedDevices() {
        Rig rig = new Rig();
        DeviceStandIn slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        // One slider gives a single mode page. A rotator added next becomes the pan device and
        // adds a second page, with the page indicator shown.
        assertEquals(1, rig.modes().getAdapter().getItemCount());
        DeviceStandIn rotator = rig.connect("MicroRotator", "00:00:00:00:00:02");

        assertEquals(slider.mac, DeviceInfo.getSliderDevice().getMac());
        assertEquals(rotator.mac, DeviceInfo.getPanDevice().getMac());
        BottomLineLayout pages = rig.search.findViewById(R.id.bottom);
        assertEquals(2, rig.modes().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, pages.getVisibility());
        assertEquals(2, pages.getChildCount());

        // Dropping the rotator removes its mode page and its indicator child again.
        rotator.drop();
        assertEquals(1, rig.modes().getAdapter().getItemCount());
        assertEquals(1, pages.getChildCount());
    }

    @Test
    public void rolesFollowTheDevicesLeftAfterOneIsTappedOff() {
        Rig rig = new Rig();
        rig.connect("MicroRotator", "00:00:00:00:00:02");
        DeviceStandIn second = rig.connect("MicroRotator", "00:00:00:00:00:03");
        // After the first rotator's row is tapped, the pan screen opened for mode 0 queries the
        // second rotator with M114.
        Rig.tap(rig.devices(), 0);
        DeviceStandIn.idle();

        second.commands().clear();
        Robolectric.buildActivity(PanActivity.class, rig.openMode(0)).setup();
        assertTrue(second.commands().contains("M114"));
    }

    @Test
    public void modePageOpensItsScreenWithItsExtras() {
        Rig rig = new Rig();
        rig.connect("MicroSlider", "00:00:00:00:00:01");
        rig.connect("MicroRotator", "00:00:00:00:00:02");

        // With a slider and a rotator connected, mode 1 is the slider-and-tilt screen, carrying
        // these extras.
        Intent tilt = rig.openMode(1);
        assertEquals(SliderAndTitleActivity.class.getName(), tilt.getComponent().getClassName());
        assertEquals(200f, tilt.getFloatExtra("LENGTH", 0), 0);
        assertEquals(960f, tilt.getFloatExtra("TILTSPEEDMAX", 0), 0);
        assertEquals("slider", tilt.getStringExtra("SLIDERMODEL"));
    }

    @Test
    public void carbonSliderGoesThroughItsLength() {
        Rig rig = new Rig();
        rig.connect("CarbonSlider", "00:00:00:00:00:01");
        Intent length = rig.openMode(0);
        // A CarbonSlider opens the length screen first; its middle button continues to the slider
        // screen with a LENGTH of 790.
        assertEquals(SliderLength.class.getName(), length.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(SliderLength.class, length).setup().get();
        screen.findViewById(R.id.middlebt).performClick();
        Intent slider = shadowOf(screen).getNextStartedActivity();
        assertEquals(SliderActivity.class.getName(), slider.getComponent().getClassName());
        assertEquals(790f, slider.getFloatExtra("LENGTH", 0), 0);
    }

    @Test
    public void deviceRepliesBecomeBroadcasts() {
        Rig rig = new Rig();
        DeviceStandIn slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        // A position reply becomes a "slider" broadcast carrying the X value as a string.
        slider.reply("X:120Y:0\r\n");

        Intent position = lastBroadcast("slider");
        assertEquals("120", position.getStringExtra("sliderposition"));
        // An arrival reply becomes a "slidertimelapse" broadcast.
        slider.reply("Arv1ok");
        assertEquals("arv", lastBroadcast("slidertimelapse").getStringExtra("arv"));
        // A reply holding an "ok" line followed by a Q: line yields a "slider" broadcast whose
        // "q:" extra is the text between "Q:" and "ok".
        slider.reply("ok\r\nQ:1,2,3ok\r\n");
        assertEquals("1,2,3", lastBroadcast("slider").getStringExtra("q:"));
    }

    @Test
    public void droppedHeadReconnectsAndTheRestOfTheRigStays() {
        Rig rig = new Rig();
        DeviceStandIn slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        DeviceStandIn rotator = rig.connect("MicroRotator", "00:00:00:00:00:02");
        Robolectric.buildActivity(SliderAndPanActivity.class, rig.openMode(0)).setup();

        // The commands are cleared so the M114 checks below see only what follows the reconnect.
        slider.commands().clear();
        rotator.drop();
        // The drop shows a dialog. Advertising and accepting again sends "reconnected", hides the
        // dialog and re-queries both devices with M114, including the slider that never dropped.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        rotator.advertise();
        rotator.accept();

        assertNotNull(lastBroadcast("reconnected"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("M114", slider.lastCommand());
        assertEquals("M114", rotator.lastCommand());
    }

    @Test
    public void eachDropGetsItsOwnTenSecondsAndOneDialog() throws InterruptedException {
        Rig rig = new Rig();
        DeviceStandIn slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        DeviceStandIn rotator = rig.connect("MicroRotator", "00:00:00:00:00:02");
        Robolectric.buildActivity(SliderAndPanActivity.class, rig.openMode(0)).setup();

        // The rotator drops at 0 s and the slider at 6 s. The rotator returns at 6 s, and the
        // slider returns at 10.5 s, which is past ten seconds from the first drop but only 4.5 s
        // after its own. The slider must still reconnect, and every dialog shown must end up
        // closed.
        rotator.drop();
        Thread.sleep(6000);
        slider.drop();
        rotator.advertise();
        rotator.accept();
        Thread.sleep(4500);
        DeviceStandIn.idle();
        slider.advertise();
        slider.accept();

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void quitAfterAFailedReconnectClosesEveryScreen() throws InterruptedException {
        Rig rig = new Rig();
        DeviceStandIn slider = rig.connect("MicroSlider", "00:00:00:00:00:01");
        Activity screen = Robolectric.buildActivity(SliderActivity.class, rig.openMode(0)).setup().get();

        slider.drop();
        // Waiting 10.5 s with no new advertisement passes the ten-second window, so the latest
        // dialog becomes a progress dialog showing the failure message.
        Thread.sleep(10500);
        DeviceStandIn.idle();

        ProgressDialog failed = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("重新连接失败", shadowOf(failed).getMessage());
        // Its positive button must finish the open slider screen.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceStandIn.idle();
        assertTrue(screen.isFinishing());
    }

    /**
     * Returns the newest recorded broadcast with the given action by scanning from the end of the
     * list, or null if none matches.
     */
    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
