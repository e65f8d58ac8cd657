/*
 * Draws a ring-and-arc indicator: a light-grey circle outline with an arc in the backarrow colour
 * laid over it. The arc's start angle and sweep come from the two setters, and each setter
 * triggers a redraw. Angles are in degrees, measured clockwise from the 3 o'clock position, as
 * Canvas.drawArc uses them.
 */
package com.zenlaro.Tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zenlaro.R;

public class Circle extends View {
    Paint paint;
    Canvas canvas;
    private float arc = 0;
    private float startposition = 0;
    public Circle(Context context) {
        this(context, null);
    }

    public Circle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public float getStartPosition(){
        return startposition;

    }
    public float getArc(){
        return arc;
    }


    public void setStartposition(float start){
        startposition = start;
        invalidate();
    }
    public void setArc(float values){
        arc = values;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        paint = new Paint();
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        // A radius of width/2 - 8 keeps the 8-pixel stroke inside the view. The ring is centred,
        // but its radius uses only the width.
        canvas.drawCircle(getWidth()/2,getHeight()/2,getWidth()/2-8,paint);

        int left = getLeft();
        int top = getTop();
        // The arc bounds are inset 8 on every side to match the ring. Passing useCenter false
        // draws an open arc rather than a wedge.
        RectF rectFRed = new RectF(8, 8 , getWidth()-8, getHeight()-8);
        int red = getContext().getResources().getColor(R.color.backarrow);
        paint.setColor(red);
        canvas.drawArc(rectFRed,startposition,arc,false,paint);
    }
}
