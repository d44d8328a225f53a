package com.raldevel.ficto.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round record button. The caller starts and ends a recording with onLongPressStart and
 * onLongPressEnd; the button ends it by itself when the video duration runs out and draws the
 * elapsed time as an arc around its ring. Every end of a recording reaches onEndRecord.
 */
public class CameraVideoButton extends View {

    /**
     * A recording ended sooner than this is reported as too short, before onEndRecord.
     */
    public static final long MIN_DURATION_MS = 500L;
    private static final long REDRAW_INTERVAL_MS = 50L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private ActionListener actionListener;
    private long videoDuration = 10000L;
    private boolean isRecording = false;
    private long recordingStartTime;

    private final Runnable durationElapsed = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                stopRecording();
                if (actionListener != null) actionListener.onEndRecord();
            }
        }
    };

    /**
     * Redraws the arc while recording.
     */
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                invalidate();
                handler.postDelayed(this, REDRAW_INTERVAL_MS);
            }
        }
    };

    public CameraVideoButton(Context context) {
        super(context);
        init();
    }

    public CameraVideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraVideoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float stroke = 4 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.RED);
    }

    /**
     * Longest recording, in milliseconds; the recording ends by itself after it.
     */
    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void onLongPressStart() {
        if (isRecording) return;
        isRecording = true;
        recordingStartTime = SystemClock.uptimeMillis();
        if (actionListener != null) actionListener.onStartRecord();
        handler.postDelayed(durationElapsed, videoDuration);
        handler.post(redraw);
    }

    public void onLongPressEnd() {
        if (!isRecording) return;
        long elapsed = SystemClock.uptimeMillis() - recordingStartTime;
        stopRecording();
        if (actionListener != null) {
            if (elapsed < MIN_DURATION_MS) actionListener.onDurationTooShortError();
            // Still sent for a short recording, so the recording the caller started is closed.
            actionListener.onEndRecord();
        }
    }

    private void stopRecording() {
        handler.removeCallbacks(durationElapsed);
        handler.removeCallbacks(redraw);
        isRecording = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                if (!isRecording) {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (isRecording) {
                    stopRecording();
                    if (actionListener != null) {
                        actionListener.onCancelled();
                        actionListener.onEndRecord();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A tap on the button reports onSingleTap.
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (actionListener != null) actionListener.onSingleTap();
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = ringPaint.getStrokeWidth() / 2;
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(arcBounds, ringPaint);
        if (isRecording) {
            float fraction = Math.min(1f, (SystemClock.uptimeMillis() - recordingStartTime) / (float) videoDuration);
            canvas.drawArc(arcBounds, -90, 360 * fraction, false, progressPaint);
        }
    }

    public interface ActionListener {
        void onSingleTap();

        void onStartRecord();

        void onEndRecord();

        void onDurationTooShortError();

        void onCancelled();
    }
}
