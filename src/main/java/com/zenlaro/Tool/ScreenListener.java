/*
 * Turns the system's screen-on, screen-off and user-present broadcasts into calls on one
 * ScreenStateListener. register first drops any earlier receiver, then registers a new one on the
 * constructor's Context that dispatches by action; unregister removes it. Because both use the
 * same Context and field, at most one receiver of this object is registered at a time.
 */
package com.zenlaro.Tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the system's screen-on, screen-off and unlock (user present) broadcasts.
 */
public class ScreenListener {
    private final Context context;
    /**
     * Null while nothing is registered; register and unregister keep it in step with what the
     * Context holds.
     */
    private BroadcastReceiver receiver;

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    public ScreenListener(Context context) {
        this.context = context;
    }

    public void register(final ScreenStateListener listener) {
        // Without this, a second register would leave the first receiver registered, and both
        // listeners would be called.
        unregister();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Comparing constant-first means a null action matches nothing instead of
                // throwing.
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    listener.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    listener.onScreenOff();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    listener.onUserPresent();
                }
            }
        };
        // Screen on and off are only delivered to receivers registered at runtime like this one,
        // not to ones declared in the manifest.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    /** Safe to call again: only a registered receiver is removed. */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field stops a repeated unregister from calling unregisterReceiver
            // twice, which throws IllegalArgumentException.
            receiver = null;
        }
    }
}
