/*
 * Checks that, with Bluetooth enabled on the shadow adapter, the welcome screen's start button
 * opens SearchActivity and finishes the welcome screen. It also checks that building the opened
 * search screen registers an LE scan callback.
 */
package com.zenlaro.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.zenlaro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    @Test
    public void launcherOpensTheDeviceSearch() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_start).performClick();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        Robolectric.buildActivity(SearchActivity.class, next).setup();
        // A registered LE scan callback shows the search screen started scanning when it was
        // created.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
