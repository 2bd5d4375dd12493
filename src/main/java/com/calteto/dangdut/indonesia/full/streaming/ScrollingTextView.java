/*
 * A TextView that always reports itself as focused and passes on only focus gains, so
 * focus-dependent behaviour such as marquee scrolling keeps running without real focus.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Always true, so the view behaves as focused whatever the actual focus state.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus losses are not forwarded, so the view never reacts to losing focus.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is likewise not forwarded.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

}
