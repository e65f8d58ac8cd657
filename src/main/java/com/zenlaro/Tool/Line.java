/*
 * Draws evenly spaced spokes from the view's centre to the ellipse inscribed in its bounds.
 * SetLineCount sets the spoke count and triggers a redraw.
 */
package com.zenlaro.Tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zenlaro.R;

public class Line extends View {
    Paint paint;
    Canvas canvas;
    private int LineCount = 0;

    public Line(Context context) {
        super(context, null);
    }

    public Line(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public int getLineCount() {

        return LineCount;
    }

    public void SetLineCount(int LineCount) {
        this.LineCount = LineCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(getContext().getResources().getColor(R.color.backarrow));
        paint.setStrokeWidth(2);
        // A count of zero is skipped to avoid dividing by zero. The step is 360 / LineCount in
        // whole degrees. A count of 4 gives a step of 90 and spokes at 0, 90, 180 and 270. A count
        // of 7 gives a step of 51 and eight spokes, from 0 to 357.
        if (LineCount != 0) {
            for (int i = 0; i < 360; i += 360 / LineCount) {
                float radians = (float) Math.toRadians(i);
                // Endpoints use half the width and half the height as the two radii.
                float x = getWidth() / 2 + ((float) Math.cos(radians) * getWidth() / 2);
                float y = getHeight() / 2 + ((float) Math.sin(radians) * getHeight() / 2);
                canvas.drawLine(getWidth() / 2, getHeight() / 2, x, y, paint);
                System.out.println(i);
            }
        }
    }
}
