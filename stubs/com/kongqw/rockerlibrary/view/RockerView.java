/*
 * Replacement for RockerView (com.kongqw.rockerlibrary, not served by any registry here): a round
 * joystick. The finger's direction from the centre is reported as one of 8 directions, each time
 * it changes; onStart on touch, onFinish on release.
 */
package com.kongqw.rockerlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a grey disc with a knob at the finger, reports a direction only when the 45-degree sector
 * changes, and sends onFinish on release or cancel.
 */
public class RockerView extends View {
    public enum CallBackMode {
        CALL_BACK_MODE_STATE_CHANGE
    }

    public enum DirectionMode {
        DIRECTION_8
    }

    /** Counter-clockwise from the right, 45 degrees each. */
    public enum Direction {
        DIRECTION_RIGHT, DIRECTION_UP_RIGHT, DIRECTION_UP, DIRECTION_UP_LEFT,
        DIRECTION_LEFT, DIRECTION_DOWN_LEFT, DIRECTION_DOWN, DIRECTION_DOWN_RIGHT, DIRECTION_CENTER
    }

    public interface OnShakeListener {
        void onStart();

        void direction(Direction direction);

        void onFinish();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnShakeListener listener;
    private Direction last = Direction.DIRECTION_CENTER;
    private float knobX = -1, knobY = -1;

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The mode is ignored in this stub; only changes of direction are ever reported.
     */
    public void setCallBackMode(CallBackMode mode) {
    }

    /**
     * The direction mode is ignored in this stub; eight directions are always used.
     */
    public void setOnShakeListener(DirectionMode mode, OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last = Direction.DIRECTION_CENTER;
                if (listener != null) {
                    listener.onStart();
                }
                // fall through: the touch point counts too
            case MotionEvent.ACTION_MOVE:
                knobX = event.getX();
                knobY = event.getY();
                if (dx != 0 || dy != 0) {
                    double angle = (Math.toDegrees(Math.atan2(-dy, dx)) + 360 + 22.5) % 360;
                    Direction direction = Direction.values()[(int) (angle / 45)];
                    if (direction != last && listener != null) {
                        listener.direction(direction);
                    }
                    last = direction;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                knobX = knobY = -1;
                last = Direction.DIRECTION_CENTER;
                if (listener != null) {
                    listener.onFinish();
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(knobX < 0 ? getWidth() / 2f : knobX, knobY < 0 ? getHeight() / 2f : knobY, r / 3, paint);
    }
}
