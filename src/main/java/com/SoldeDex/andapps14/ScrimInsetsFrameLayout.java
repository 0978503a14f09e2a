/*
 * Frame layout that paints a drawable from its styled attributes over the four edge strips given
 * by the latest system window insets. fitSystemWindows stores a copy of the insets, enables
 * drawing when a scrim exists and schedules a redraw; draw then paints the children first and the
 * scrim over them, so the strips cover any child content there. The drawable's callback points at
 * this view only while it is attached to a window.
 */
package com.SoldeDex.andapps14;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Index 0 of the styleable; null when unset, and then draw paints nothing.
     */
    private Drawable scrim;

    /**
     * Copy of the last insets; null until fitSystemWindows runs, which keeps draw from painting.
     */
    private Rect insets;

    /**
     * Reused for each of the four strips, so draw allocates no Rect per frame.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;


    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);

    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs, defStyle);

    }

    /**
     * Reads the scrim and recycles the TypedArray, which must not be used after recycle. Drawing
     * stays off until fitSystemWindows turns it on.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {

        TypedArray a = context.obtainStyledAttributes(attrs,
            AppResources.Styleables.ScrimInsetsFrameLayout, defStyle, 0);

        if (a == null) {
            return;
        }

        scrim = a.getDrawable(0);

        a.recycle();

        this.setWillNotDraw(true);

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Only draw the scrim once insets have been received.

        final int width = getWidth();
        final int height = getHeight();
        // The strips tile the edges without overlap. Example: a 1080x1920 view with insets top 63,
        // bottom 126, left 0, right 0 gets top (0,0,1080,63) and bottom (0,1794,1080,1920), while
        // left and right are empty strips spanning y 63 to 1794.
        if (insets != null && scrim != null) {

            final int sc = canvas.save();

            // Offsets by the scroll position so the strips stay at the visible edges when content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right.
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Undoes the translate, returning the canvas to its state before save.
            canvas.restoreToCount(sc);

        }

    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // Copied so later changes to the caller's Rect do not move the scrim.
        this.insets = new Rect(insets);
        this.setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as consumed.
        return true;

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrim != null) {
            // Lets the drawable request redraws and animation frames from this view; cleared on
            // detach so it stops reaching a detached view.
            scrim.setCallback(this);

        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrim != null) {
            scrim.setCallback(null);

        }

    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /** Allows the calling container to specify callbacks for certain interesting events. */
    public interface InsetsCallback {

    }
}
