package com.evrelio.familyfictionmagazine.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A home screen tile's icon. HomeScreenAdapter loads the category's icon HTML into it and makes
 * it not clickable, since a tap on a tile belongs to the grid, which opens the category.
 */
public class IconView extends WebView {

    public IconView(Context context) {
        super(context);
        iconOnly();
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconOnly();
    }

    public IconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        iconOnly();
    }

    /**
     * A WebView makes itself focusable, and the grid does not click a cell that holds a focusable
     * view.
     */
    private void iconOnly() {
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    /**
     * A WebView takes touches even when not clickable; the icon lets them through to the grid.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
