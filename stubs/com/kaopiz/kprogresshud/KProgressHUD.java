/*
 * Replacement for KProgressHUD (com.kaopiz.kprogresshud, not served by any registry here): a
 * spinner dialog that blocks the screen while the devices move. dismiss may be called from any
 * thread.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

public class KProgressHUD {
    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Dialog dialog;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.setCancelable(false);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        ProgressBar spinner = new ProgressBar(dialog.getContext());
        spinner.setIndeterminate(style == Style.SPIN_INDETERMINATE);
        dialog.setContentView(spinner);
        return this;
    }

    public KProgressHUD show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        new Handler(Looper.getMainLooper()).post(dialog::dismiss);
    }
}
