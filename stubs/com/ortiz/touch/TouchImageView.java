/*
 * Stand-in for the zoomable ImageView library (com.ortiz.touch.TouchImageView),
 * written from this app's callers only.
 */
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/** ImageView that zooms (pinch) and pans (drag while zoomed) its image via the image matrix. */
public class TouchImageView extends ImageView {

    /** Gesture under way. */
    public enum State { NONE, DRAG, ZOOM }

    /** Told as the image moves; {@code completed} is true once when the gesture ends. */
    public interface OnTouchImageViewListener {
        /**
         * The library's OnTouchImageViewListener.onMove takes no argument; this stub's version
         * adds the completed flag.
         */
        void onMove(boolean completed);
    }

    private final Matrix matrix = new Matrix();
    private final float[] m = new float[9];
    private final PointF last = new PointF(), down = new PointF();
    private final ScaleGestureDetector scaler;
    private final int touchSlop;
    private float zoom = 1f, maxZoom = 3f;
    /**
     * This field only holds NONE, DRAG or ZOOM, whereas the library's State also has FLING and
     * ANIMATE_ZOOM.
     */
    private State state = State.NONE;
    private boolean moved, changed;
    private OnTouchImageViewListener listener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                state = State.ZOOM;
                disallowIntercept();
                return true;
            }

            @Override public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }

            @Override public void onScaleEnd(ScaleGestureDetector d) {
                state = State.NONE;
            }
        });
        scaler.setQuickScaleEnabled(false);
        setScaleType(ScaleType.MATRIX);
        place(1f, .5f, .5f);
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener l) {
        listener = l;
    }

    /** Largest zoom allowed (1 = image fitted to the view). */
    public void setMaxZoom(float max) {
        maxZoom = Math.max(1f, max);
        if (zoom > maxZoom) zoomBy(maxZoom / zoom, getWidth() / 2f, getHeight() / 2f);
    }

    /** 1: the image fitted and centred. */
    public float getMinZoom() {
        // Fixed at 1 in this stub, which has no setMinZoom; in the library the minimum defaults to
        // 1 and setMinZoom can change it.
        return 1f;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public State getState() {
        return state;
    }

    /** Image point at the view centre, as fractions of the image width and height. */
    public PointF getScrollPosition() {
        return scrollPosition(getWidth(), getHeight());
    }

    private PointF scrollPosition(int w, int h) {
        Drawable d = image();
        if (d == null) return new PointF(.5f, .5f);
        matrix.getValues(m);
        float s = m[Matrix.MSCALE_X];
        return new PointF((w / 2f - m[Matrix.MTRANS_X]) / (d.getIntrinsicWidth() * s),
                (h / 2f - m[Matrix.MTRANS_Y]) / (d.getIntrinsicHeight() * s));
    }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        place(1f, .5f, .5f);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PointF p = oldw > 0 && oldh > 0 ? scrollPosition(oldw, oldh) : new PointF(.5f, .5f);
        place(zoom, p.x, p.y); // keep zoom and centre
    }

    /**
     * Unlike the library, this stub has no double-tap zoom and no fling after a drag.
     */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        scaler.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down.set(ev.getX(), ev.getY());
                last.set(down);
                moved = changed = false;
                if (zoom > 1f) disallowIntercept();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                disallowIntercept();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int keep = ev.getActionIndex() == 0 ? 1 : 0;
                last.set(ev.getX(keep), ev.getY(keep));
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() != 1 || scaler.isInProgress()) break;
                float x = ev.getX(), y = ev.getY();
                if (!moved && Math.hypot(x - down.x, y - down.y) > touchSlop) moved = true;
                if (moved && zoom > 1f) {
                    state = State.DRAG;
                    matrix.postTranslate(x - last.x, y - last.y);
                    apply();
                }
                last.set(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                state = State.NONE;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && !moved) performClick();
                if (changed && listener != null) listener.onMove(true);
                changed = false;
                break;
        }
        return true;
    }

    private void disallowIntercept() {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void zoomBy(float factor, float fx, float fy) {
        float z = Math.max(1f, Math.min(maxZoom, zoom * factor));
        matrix.postScale(z / zoom, z / zoom, fx, fy);
        zoom = z;
        apply();
    }

    /** Zoom z, image point (px, py) (fractions) at the view centre. */
    private void place(float z, float px, float py) {
        if (scaler == null) return; // called from the super constructor
        Drawable d = image();
        int w = getWidth(), h = getHeight();
        matrix.reset();
        zoom = z;
        if (d != null && w > 0 && h > 0) {
            float s = z * Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
            matrix.setScale(s, s);
            matrix.postTranslate(w / 2f - px * d.getIntrinsicWidth() * s, h / 2f - py * d.getIntrinsicHeight() * s);
        }
        clampAndSet();
    }

    /** Clamps, shows the matrix, tells the listener. */
    private void apply() {
        clampAndSet();
        changed = true;
        if (listener != null) listener.onMove(false);
    }

    /** Centres the image on axes where it is smaller than the view, else stops gaps at the edges. */
    private void clampAndSet() {
        Drawable d = image();
        if (d != null) {
            matrix.getValues(m);
            float s = m[Matrix.MSCALE_X];
            matrix.postTranslate(fix(m[Matrix.MTRANS_X], getWidth(), d.getIntrinsicWidth() * s),
                    fix(m[Matrix.MTRANS_Y], getHeight(), d.getIntrinsicHeight() * s));
        }
        setImageMatrix(matrix);
    }

    private Drawable image() {
        Drawable d = getDrawable();
        return d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 ? d : null;
    }

    private static float fix(float t, float view, float img) {
        float want = img <= view ? (view - img) / 2f : Math.max(view - img, Math.min(0f, t));
        return want - t;
    }
}
