/*
 * Draws a pressure or altitude reading as a filled wedge that masks an indicator image, and
 * animates it toward each new value. setIsPressure picks the range and loads the image, so it must
 * run before anything shows, because onDraw returns early while no image is loaded. setValue
 * restarts a handler loop that eases mDrawingValue toward mValue and redraws on each step. onDraw
 * paints into an offscreen bitmap that is reused while the canvas size stays the same.
 */
package com.miui.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows Pressure or Altitude on an arc area.
 */
public class PressureAltitude extends ImageView {

    private Bitmap mPalette;
    private Bitmap mIndicator;
    private Canvas mCanvas;

    private Paint mPaint;
    private Paint mArcPaint;

    private float mValue;
    private boolean mIsPressure;

    private Handler mHandler;
    private float mDrawingValue;
    private Runnable mUpdater = new Runnable() {
        public void run() {
            final float minV = mIsPressure ? 300 : -500;
            final float maxV = mIsPressure ? 1100 : 5000;
            // A thousandth of the range, e.g. (1100 - 300) / 1000 = 0.8 mbar; once the gap is this
            // small the value snaps to the target and the loop stops.
            final float step = (maxV - minV) / 1000;
            if (Math.abs(mValue - mDrawingValue) <= step) {
                mDrawingValue = mValue;
            } else {
                // Each 50 ms frame covers a fifteenth of the remaining gap, e.g. the first step
                // from 300 toward 1100 adds about 53.3.
                mDrawingValue += (mValue - mDrawingValue) / 15;
                mHandler.postDelayed(mUpdater, 50);
            }
            invalidate();
        }
    };

    public PressureAltitude(Context context) {
        this(context, null);
    }

    public PressureAltitude(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PressureAltitude(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mHandler = new Handler();
        mValue = 0;
        mIsPressure = false;
        mPaint = new Paint();
        // With SRC_IN the indicator shows only where the arc has already painted the palette, so
        // the arc acts as a mask.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mArcPaint = new Paint();
        mArcPaint.setColor(Color.BLACK);
    }

    // Pressure ranges over 300 - 1100 mbar.
    // Altitude ranges over -500m - 5000m.
    public void setIsPressure(boolean isPressure) {
        mIsPressure = isPressure;
        if (mIndicator != null) {
            mIndicator.recycle();
        }
        // Restarting at the range minimum makes the arc grow again from empty.
        mDrawingValue = mIsPressure ? 300 : -500;
        mIndicator = BitmapFactory.decodeResource(getResources(),
                mIsPressure ? R.drawable.pressure : R.drawable.altitude);
    }

    public void setValue (float value) {
        mValue = value;
        // Dropping any pending callback first keeps a single animation loop running.
        mHandler.removeCallbacks(mUpdater);
        mHandler.post(mUpdater);
    }

    public void destroy() {
        if (mPalette != null) {
            mPalette.recycle();
        }
        if (mIndicator != null) {
            mIndicator.recycle();
        }
    }

    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);

        if (mIndicator == null) {
            return;
        }

        int canvasHeight = canvas.getHeight();
        int canvasWidth = canvas.getWidth();
        float centerY = canvasHeight / 2.0f;
        float left, startAngle, sweepAngle;

        if (mPalette == null || mPalette.getWidth() != canvasWidth
                || mPalette.getHeight() != canvasHeight) {
            mPalette = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mPalette);
        }

        mPalette.eraseColor(Color.TRANSPARENT);

        if (mIsPressure) {
            left = canvasWidth;
            if (mDrawingValue > 1100) {
                sweepAngle = 138;
            } else {
                // Maps 300 to 1100 mbar onto 0 to 138 degrees, e.g. 700 gives 69.
                sweepAngle = (mDrawingValue - 300) * 138 / 800;
            }
            startAngle = 114.3f;
        } else {
            left = 0;
            if (mDrawingValue > 5000) {
                sweepAngle = 137.9f;
            } else {
                sweepAngle = (mDrawingValue + 500) * 137.9f / 5500.0f;
            }
            // The altitude arc ends at 65.7 degrees and grows backward, e.g. 2250 m gives a sweep
            // of 68.95 and a start of -3.25.
            startAngle = 65.7f - sweepAngle;
        }

        // A circle of radius canvasWidth centred at (left, centerY), so pressure pivots on the
        // right edge and altitude on the left.
        mCanvas.drawArc(new RectF(left - canvasWidth, centerY - canvasWidth,
                        left + canvasWidth, centerY + canvasWidth),
                startAngle, sweepAngle, true, mArcPaint);
        mCanvas.drawBitmap(mIndicator, 0, 0, mPaint);
        canvas.drawBitmap(mPalette, 0, 0, null);
    }
}
