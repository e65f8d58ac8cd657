package com.zenlaro;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.clj.fastble.BleManager;
import com.zenlaro.Main.SearchActivity;
import com.zenlaro.Tool.DeviceInfo;

import org.robolectric.Robolectric;

/**
 * Joins stand-in devices to the app the way a user does: through the search screen's device list
 * and mode pages.
 */
public class Rig {
    public final SearchActivity search;

    public Rig() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        search = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
    }

    public RecyclerView devices() {
        return search.findViewById(R.id.devicesrecycler);
    }

    public RecyclerView modes() {
        return search.findViewById(R.id.DeviceModelRecycler);
    }

    /** The device shows up in the scan, its row is tapped and the device accepts. */
    public DeviceStandIn connect(String name, String mac) {
        DeviceStandIn device = new DeviceStandIn(name, mac);
        int row = devices().getAdapter().getItemCount();
        device.advertise();
        tap(devices(), row);
        device.accept();
        return device;
    }

    /** Taps a mode page; returns the screen it opens. */
    public Intent openMode(int page) {
        tap(modes(), page);
        return shadowOf(search).getNextStartedActivity();
    }

    public static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        DeviceStandIn.idle();
        list.measure(0, 0);
        list.layout(0, 0, 2000, 400);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        DeviceStandIn.idle();
    }

    /** Touches a view at x, halfway down. */
    public static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Turns a wheel to a value. Robolectric's NumberPicker keeps the change listener to itself, so
     * it is called from there, as the widget would.
     */
    public static void turn(NumberPickerView wheel, int to) {
        int from = wheel.getValue();
        wheel.setValue(to);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, from, to);
        DeviceStandIn.idle();
    }

    /** The transformation matrix values where an animation ends. */
    public static float[] end(Animation animation) {
        Transformation t = new Transformation();
        animation.setStartTime(0);
        animation.getTransformation(animation.getDuration() + 1, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        return m;
    }

    /** Forgets every connection and device between tests (they live in static state). */
    public static void reset() {
        BleManager.getInstance().destroy();
        DeviceInfo.setSliderDevice(null);
        DeviceInfo.setPanDevice(null);
        DeviceInfo.setTitleDevice(null);
    }
}
