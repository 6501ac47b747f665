/*
 * Drop-in ScrollView for code or XML layouts; its constructors only forward to the superclass, and
 * its single override wraps the size-change callback.
 */
package com.bririlia.realprice.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that ignores an IllegalArgumentException thrown from onSizeChanged.
 */
public class SafeScrollView extends ScrollView {

    public SafeScrollView(Context context) {
        super(context);
    }

    public SafeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Any other exception type still propagates, and a swallowed one ends the superclass's
     * size-change handling for that pass.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            super.onSizeChanged(w, h, oldw, oldh);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
