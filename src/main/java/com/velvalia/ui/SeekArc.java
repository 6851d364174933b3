/*
 * Draws the slider from progress and max alone, mapping progress/max onto a 270 degree sweep that
 * starts at 135 degrees. Touch input runs the other way: moveTo turns a touch point into an angle
 * along the arc, then into a progress. Both setProgress and touch pass through updateProgress,
 * which clamps the value, tells the listener and redraws, with fromUser true only for touch.
 */
package com.velvalia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round slider: a 270 degree arc open at the bottom, filled from its left end up to the
 * progress, with a thumb at the progress. Dragging on the arc moves the progress.
 */
public class SeekArc extends View {

    /**
     * Set through setOnSeekArcChangeListener, one at a time; with none set, changes and drags are
     * still applied but nobody hears of them.
     */
    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    /**
     * Canvas angles run clockwise from the positive x axis, so 135 is down and to the left, and
     * 135 plus 270 ends at 405, the same as 45, down and to the right, leaving a 90 degree gap at
     * the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float thumbRadius;

    private int max = 100;
    private int progress = 0;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // An 8 dp thumb; onDraw shrinks the arc by twice this so the thumb stays inside the
        // content area.
        thumbRadius = 8 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(0xFFBDBDBD);
        // Copies the track's stroke style, cap and width so both arcs line up exactly; only the
        // colour then differs.
        progressPaint.set(trackPaint);
        progressPaint.setColor(0xFFFFA000);
        thumbPaint.setColor(0xFFFFA000);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        // At least 1, so the divisions by max in onDraw and moveTo never divide by zero; a
        // progress above the new max is pulled down and reported with fromUser false.
        this.max = Math.max(1, max);
        if (progress > this.max) {
            updateProgress(this.max, false);
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int value, boolean fromUser) {
        // Clamps to 0..max and notifies even when the value is unchanged, so every ACTION_MOVE
        // gives a callback.
        progress = Math.max(0, Math.min(max, value));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * thumbRadius;
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        arcRect.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        // Example: progress 50 of max 100 gives a sweep of 135, which puts the thumb at 135 + 135
        // = 270 degrees, the top of the circle.
        float sweep = SWEEP_ANGLE * progress / max;
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        double angle = Math.toRadians(START_ANGLE + sweep);
        canvas.drawCircle(cx + (float) (size / 2 * Math.cos(angle)), cy + (float) (size / 2 * Math.sin(angle)),
                thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN claims the gesture so the later MOVE and UP events arrive
        // here; the start and stop tracking callbacks bracket each drag.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * A touch in the gap at the bottom of the arc leaves the progress where it is.
     */
    private void moveTo(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // Example: a touch straight above the centre gives atan2 -90, then (-90 - 135 + 720) % 360
        // = 135, and round(135 / 270 * 100) = 50 with max 100. A touch straight below gives 90,
        // then 315, which is past 270 and ignored. Adding 720 keeps the left side of % positive,
        // since Java's % takes that side's sign.
        double along = (angle - START_ANGLE + 720) % 360;
        if (along <= SWEEP_ANGLE) {
            updateProgress((int) Math.round(along / SWEEP_ANGLE * max), true);
        }
    }
}
