/*
 * Image view that clips its drawing to a rectangle with rounded corners of radius 16 pixels. It
 * uses the width and height cached at layout time.
 */
package com.zenlaro.Tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ImageView extends AppCompatImageView {

    private float height;
    private float width;

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size is cached here because onDraw needs it, and layout runs before drawing.
        width = this.getWidth();
        height = this.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A view 16 pixels or smaller in either dimension is drawn without clipping. Each quadTo
        // uses the corner point as its control, so the edge from (width-16, 0) bends through the
        // corner to (width, 16).
        if (width > 16 && height > 16) {
            Path clipPath = new Path();
            clipPath.moveTo(16, 0);
            clipPath.lineTo(width - 16, 0);
            clipPath.quadTo(width, 0, width, 16);
            clipPath.lineTo(width, height - 16);
            clipPath.quadTo(width, height, width - 16, height);
            clipPath.lineTo(16, height);
            clipPath.quadTo(0, height, 0, height - 16);
            clipPath.lineTo(0, 16);
            clipPath.quadTo(0, 0, 16, 0);
            // The clip must be set before super.onDraw, so the image itself is drawn inside the
            // rounded outline.
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }
}
