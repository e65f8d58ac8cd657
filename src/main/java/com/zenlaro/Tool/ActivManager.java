package com.zenlaro.Tool;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens, so that the reconnect dialogs' quit button can close them all.
 */
public class ActivManager {
    private static final ActivManager INSTANCE = new ActivManager();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivManager getAppManager() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Forgets the activity and finishes it unless it is already finishing (called from onDestroy).
     */
    public void finishActivity(Activity activity) {
        activities.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    public void finishAllActivity() {
        for (Activity activity : new ArrayList<>(activities)) {
            finishActivity(activity);
        }
    }
}
