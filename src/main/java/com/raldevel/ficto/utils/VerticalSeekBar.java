package com.raldevel.ficto.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seek bar turned upright: the bottom is 0 and the top is the maximum. It is measured and drawn
 * as a horizontal bar rotated by -90 degrees, and a touch sets the progress from its height.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The horizontal bar inside is as long as this view is high.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        super.setOnSeekBarChangeListener(listener);
        changeListener = listener;
    }

    /**
     * Also moves the thumb, which the rotated layout does not do by itself.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * The touch height sets the progress; setProgress tells the listener of the change.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getHeight() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (changeListener != null) changeListener.onStartTrackingTouch(this);
                setProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromTouch(event);
                if (changeListener != null) changeListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (changeListener != null) changeListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    private void setProgressFromTouch(MotionEvent event) {
        float fromBottom = 1f - event.getY() / getHeight();
        int progress = Math.round(getMax() * Math.max(0f, Math.min(1f, fromBottom)));
        setProgress(progress);
    }
}
