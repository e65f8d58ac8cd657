/*
 * Replacement for Android-PickerView's OptionsPickerView (com.bigkoo.pickerview, not served by any
 * registry here): a dialog listing the options; choosing one reports its index.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private CharSequence[] items = new CharSequence[0];

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPicker(List<?> options) {
        items = new CharSequence[options.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(options.get(i));
        }
    }

    /**
     * A row tap reports at once, with levels two and three fixed at 0. The library's picker
     * instead reports its wheels' positions when its confirm button is pressed.
     */
    public void show() {
        new AlertDialog.Builder(context)
                .setItems(items, (dialog, which) ->
                        listener.onOptionsSelect(which, 0, 0, ((AlertDialog) dialog).getListView()))
                .show();
    }
}
