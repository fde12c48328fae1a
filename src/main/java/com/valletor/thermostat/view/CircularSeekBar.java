/*
 * Draws a grey track arc, a lighter progress arc over the covered part and a filled knob at its
 * end, on a circle fitted inside the padding. setProgress and finger drags both go through
 * updateProgress, which clamps the value, redraws and notifies only when the value changes. A
 * touch near the ring starts a drag that maps the finger's angle to a progress value. While
 * dragging, the parent is asked not to intercept touches, so a scrolling container does not take
 * over the gesture.
 */
package com.valletor.thermostat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Round temperature dial: a 270-degree arc (gap at the bottom) with a pointer knob.
 * Progress runs from 0 to {@link #MAX}.
 */
public class CircularSeekBar extends View {

    /** Callbacks for progress changes and touch tracking. */
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    /**
     * Integer steps: 270 degrees over 30 steps gives 9 degrees per step.
     */
    private static final int MAX = 30;
    /**
     * Canvas angles run clockwise from the positive x axis. So 135 is lower left, the arc ends at
     * 135+270=405, which is 45 at lower right, and the 90-degree gap is centred straight down.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private float strokeWidth;
    private float pointerRadius;
    private int progress = 0;
    private boolean touchEnabled = true;
    /**
     * True only from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL; moves outside that
     * span are not handled.
     */
    private boolean tracking = false;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converts dp to pixels, so at density 3.0 the 12 dp stroke and knob radius are each 36
        // px.
        float density = getResources().getDisplayMetrics().density;
        strokeWidth = 12 * density;
        pointerRadius = 12 * density;

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.parseColor("#9E9E9E"));

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(Color.parseColor("#E0F7FA"));

        pointerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setColor(Color.parseColor("#FFC107"));
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /** Sets the progress (clamped to 0..30) and notifies the listener if it changed. */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    /** When false, the dial ignores all touches. */
    public void setIsTouchEnabled(boolean enabled) {
        // Later touches return false before any handling, so a drag stopped this way sends no
        // onStopTrackingTouch.
        touchEnabled = enabled;
        if (!enabled) {
            tracking = false;
        }
    }

    public void setPointerColor(int color) {
        pointerPaint.setColor(color);
        invalidate();
    }

    private void updateProgress(int value, boolean fromUser) {
        // Clamps the value, so setProgress(35) gives 30 and -2 gives 0. An unchanged value neither
        // redraws nor notifies, so setProgress(0) on a new dial calls no listener.
        int p = Math.max(0, Math.min(MAX, value));
        if (p == progress) {
            return;
        }
        progress = p;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, p, fromUser);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The inset is the larger of half the stroke and the knob radius, so neither is clipped at
        // the edge. With 12 dp for both, that is 12 dp.
        float inset = Math.max(strokeWidth / 2, pointerRadius);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = w - left - getPaddingRight();
        float height = h - top - getPaddingBottom();
        // Example: a 300 by 200 px view with no padding at density 1 gives radius 200/2-12=88 and
        // centre (150,100). A view too small for the inset gets radius 0.
        float radius = Math.max(0, Math.min(width, height) / 2 - inset);
        float cx = left + width / 2;
        float cy = top + height / 2;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Float maths, so progress 10 gives 270*10/30 = 90 degrees.
        float sweep = SWEEP_ANGLE * progress / MAX;
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // At progress 0 only the track and the knob are drawn.
        if (sweep > 0) {
            canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        }
        // The knob sits at the arc's end angle. Since y grows downward, cos and sin follow the
        // same clockwise angles as drawArc; at progress 0 the knob is at 135 degrees, lower left.
        double rad = Math.toRadians(START_ANGLE + sweep);
        float radius = arcRect.width() / 2;
        float px = arcRect.centerX() + (float) (radius * Math.cos(rad));
        float py = arcRect.centerY() + (float) (radius * Math.sin(rad));
        canvas.drawCircle(px, py, pointerRadius, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        float dx = event.getX() - arcRect.centerX();
        float dy = event.getY() - arcRect.centerY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                float radius = arcRect.width() / 2;
                // A down counts only within three stroke widths of the ring, ±36 dp at 12 dp.
                // Returning false on a down means this view gets no further events of that
                // gesture.
                if (distance < radius - 3 * strokeWidth || distance > radius + 3 * strokeWidth) {
                    return false;
                }
                tracking = true;
                setParentIntercept(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The down itself moves progress to the touched angle, before any move.
                updateProgress(angleToProgress(dx, dy), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return false;
                }
                updateProgress(angleToProgress(dx, dy), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) {
                    return false;
                }
                tracking = false;
                setParentIntercept(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                // Other actions, such as a second pointer, are consumed only during a drag.
                return tracking;
        }
    }

    /** Maps a touch offset from the centre to a progress value; the bottom gap snaps to the nearer end. */
    private int angleToProgress(float dx, float dy) {
        // atan2 gives the screen angle clockwise from the positive x axis; shifting by 135 and
        // wrapping into 0..360 measures it from the arc start. Example: a touch straight above the
        // centre gives -90-135=-225, wrapped to 135, which is progress 15.
        double angle = Math.toDegrees(Math.atan2(dy, dx)) - START_ANGLE;
        angle = ((angle % 360) + 360) % 360;
        if (angle > SWEEP_ANGLE) {
            // Angles above 270 fall in the gap. Up to 315, the gap's middle, they snap to 270
            // (progress 30), and above that to 0. A touch straight below gives exactly 315 and
            // therefore 0.
            angle = angle < SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        // Rounds to the nearest 9-degree step, so 130 degrees gives round(14.44)=14.
        return (int) Math.round(angle * MAX / SWEEP_ANGLE);
    }

    /**
     * Passing true blocks the parent from intercepting while dragging; false hands touches back.
     */
    private void setParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
