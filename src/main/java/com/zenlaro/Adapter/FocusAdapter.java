package com.zenlaro.Adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter of the photo-grid screen: shows each string of the list, in order.
 */
public class FocusAdapter extends ArrayAdapter<String> {
    public FocusAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
