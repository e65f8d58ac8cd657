/*
 * Stand-in for Umeng's MobclickAgent (an analytics service, not served by any registry here and not
 * rebuilt): the screens report their resume and pause to it, and nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
