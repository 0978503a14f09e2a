/*
 * TextView that always reports itself as focused and never passes on focus loss, so behaviour that
 * depends on focus, such as marquee scrolling of a single line, keeps running without real focus.
 */
package com.SoldeDex.andapps14;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView (Context context) {
        super(context);
    }

    public ScrollingTextView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Focus loss is not passed to TextView, so the view keeps acting as focused after another
        // view takes focus.
        if (gainFocus) super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Likewise only gaining window focus is forwarded; losing it is dropped.
        if (hasWindowFocus) super.onWindowFocusChanged(hasWindowFocus);
    }
}
