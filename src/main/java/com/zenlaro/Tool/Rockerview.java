/*
 * Implements a horizontal touch lever. It stretches a background bitmap over the whole view and
 * draws a 194 by 107 knob bitmap on top. The knob follows the finger's x position while staying
 * vertically centred, and snaps back to the centre on release. Touch phases are reported to one
 * listener as numeric codes. A background thread invalidates the view continuously so knob moves
 * appear without explicit redraw calls; the thread is interrupted when the view detaches.
 */
package com.zenlaro.Tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zenlaro.R;

public class Rockerview extends View {
    private Bitmap mBmpRockerBg, mBmpRockerBtn;
    private float mRockerBg_width, mRockerBg_height, mRockerBtn_X, mRockerBtn_Y;
    private PointF mCenterPoint;

    /**
     * Values sent: 3 on touch down, 1 or -1 for right or left of centre while moving, 0 on
     * release or cancel.
     */
    public interface RockerChangeListener {
        public void report(float yaw);
    }

    /**
     * Only one listener is held. While it is null, touches still move the knob but nothing is
     * reported.
     */
    RockerChangeListener mRockerChangeListener = null;
    private Thread redraw;

    public Rockerview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mBmpRockerBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.level);
        this.mBmpRockerBtn = BitmapFactory.decodeResource(context.getResources(), R.drawable.level_slider);

        //获取View的宽和高
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the size capture runs only once, on the
                // first pre-draw after measuring. The values 97 and 53.5 are half the knob's 194
                // by 107 size, so the knob starts centred on the view's centre.
                getViewTreeObserver().removeOnPreDrawListener(this);
                mCenterPoint = new PointF(getWidth() / 2, getHeight() / 2);
                mRockerBg_width = getWidth();
                mRockerBg_height = getHeight();
                System.out.println(mCenterPoint);
                mRockerBtn_X = mCenterPoint.x - 97;
                mRockerBtn_Y = (float) (mCenterPoint.y - 53.5);
                return true;
            }
        });
        // Redraws every 10 ms until the view leaves its window.
        //通过不断更新View来改变状态
        redraw = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // postInvalidate may be called off the UI thread. Interrupting the sleep
                        // makes run() return, which ends the thread.
                        postInvalidate();
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        redraw.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the redraw thread that the constructor started.
        redraw.interrupt();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null source rect draws the whole bitmap, scaled into the target rect.
        canvas.drawBitmap(this.mBmpRockerBg, null, new Rect(0, 0, (int) mRockerBg_width, (int) mRockerBg_height), null);
        //画中心圆
        canvas.drawBitmap(this.mBmpRockerBtn, null, new Rect((int) mRockerBtn_X, (int) mRockerBtn_Y, (int) (mRockerBtn_X + 194), (int) (mRockerBtn_Y + 107)), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN reports 3. It is checked separately from the if/else below, which handles only
        // MOVE, UP and CANCEL.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (null != mRockerChangeListener) {
                mRockerChangeListener.report(3);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            //滑动的距离也是距离圆圈中心的位置
            mRockerBtn_X = (int) (event.getX() - 97);
            mRockerBtn_Y = (float) (mCenterPoint.y - 53.5);
            if (null != mRockerChangeListener) {
                if ((mRockerBtn_X - mCenterPoint.x + 97) > 0) {
                    mRockerChangeListener.report(1);
                }
                if ((mRockerBtn_X - mCenterPoint.x + 97) < 0) {
                    mRockerChangeListener.report(-1);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            //回到中心点位置
            mRockerBtn_X = mCenterPoint.x - 97;
            mRockerBtn_Y = (float) (mCenterPoint.y - 53.5);
            if (null != mRockerChangeListener) {
                mRockerChangeListener.report(0);
            }
        }
        // Returning true claims the gesture, so later MOVE and UP events keep arriving here.
        return true;
    }

    public void setRockerChangeListener(RockerChangeListener rockerChangeListener) {
        // Replaces any earlier listener. Passing null stops the reports.
        this.mRockerChangeListener = rockerChangeListener;
    }
}
