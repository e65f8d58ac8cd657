/*
 * Draws one filled blue pie slice of 140 degrees, starting at 3 o'clock. The slice sits inside a
 * square of side height/2 centred in the view.
 */
package com.zenlaro.Tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressCircle extends View {
    private int mCircleWidth = 8;
    private Paint mPaint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setAntiAlias(true); //防止圆画出来过于锯齿化
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(mCircleWidth);//画笔粗细
        mPaint.setColor(Color.BLUE);//画笔颜色
        // The integer division happens before the float conversion. For a 400 by 200 view, left =
        // (400-100)/2 = 150 and top = 50, giving a 100 by 100 box spanning 150..250 and 50..150.
        float left = (getWidth() - getHeight() / 2) / 2; //左边的方位
        float top = getHeight() / 4;//上边的方位
        //arc
        RectF oval = new RectF(left, top, getWidth() - left,
                getHeight() - top);
        // A start of 360 is the same as 0. Passing useCenter true closes the arc to the centre,
        // which makes a wedge.
        canvas.drawArc(oval, 360, 140, true, mPaint);
    }

    //三个参数的构造
    public ProgressCircle(Context context, AttributeSet attrs,  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    //两个参数的构造
    public ProgressCircle(Context context,  AttributeSet attrs) {
        this(context, attrs, 0);
    }
    //一个参数的构造
    public ProgressCircle(Context context) {
        this(context, null);
    }
}
