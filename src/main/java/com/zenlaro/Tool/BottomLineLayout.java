package com.zenlaro.Tool;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zenlaro.R;

/**
 * The page indicator under the mode pages: one short line a page, the page in view highlighted.
 */
public class BottomLineLayout extends LinearLayout {

    public BottomLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Rebuilds the indicator for count pages, each line width x height px (the first is in view).
     */
    public void initViews(int count, int width, int height) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            View line = new View(getContext());
            LayoutParams params = new LayoutParams(width, height);
            params.setMargins(width / 2, 0, width / 2, 0);
            addView(line, params);
        }
        changePosition(0);
    }

    /** Marks the page in view; -1 (no page in view) is ignored. */
    public void changePosition(int position) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(i == position ? getResources().getColor(R.color.backarrow) : Color.LTGRAY);
        }
    }
}
