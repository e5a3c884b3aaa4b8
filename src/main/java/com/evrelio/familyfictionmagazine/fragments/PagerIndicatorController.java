/*
 * Keeps a row of dot views in a LinearLayout for the home-screen pager, with at most one dot shown
 * as active. Both constructors clear the layout and load the active and inactive drawables. The
 * count constructor also adds that many dots. setDots rebuilds the row and resets the selection,
 * and highlightDot swaps drawables between the previous and new dot using lastSelected. Dot views
 * must come from this class, because highlighting indexes into the dots list, not into the
 * layout's children.
 */
package com.evrelio.familyfictionmagazine.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrelio.familyfictionmagazine.R;

import java.util.ArrayList;

public class PagerIndicatorController {
    private LinearLayout layout;
    private ArrayList<Dot> dots;

    private LayoutInflater inflater;
	
    /**
     * Holds the index of the dot currently drawn active, or -1 for none. It is used to restore the
     * inactive image on the previous dot.
     */
    private int lastSelected = -1;

    private Drawable activeImage;
    private Drawable inActiveImage;

    public PagerIndicatorController(int numDots, LinearLayout layoutView) {
        if (layoutView == null) {
            throw new NullPointerException("Layout cannot be null");
        }

        layout = layoutView;
        layout.removeAllViews();

        dots = new ArrayList<Dot>();

        inflater = (LayoutInflater) layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources res = layout.getResources();
		
        activeImage = res.getDrawable(R.drawable.activedot);
        inActiveImage = res.getDrawable(R.drawable.inactivedot);

        for (int i = 0; i < numDots; i++) {
            addDot();
        }


    }
	
    public PagerIndicatorController(LinearLayout layoutView) {
        if (layoutView == null) {
            throw new NullPointerException("Layout cannot be null");
        }

        layout = layoutView;

        inflater = (LayoutInflater) layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layout.removeAllViews();

        Resources res = layout.getResources();
        activeImage = res.getDrawable(R.drawable.activedot);
        inActiveImage = res.getDrawable(R.drawable.inactivedot);

        dots = new ArrayList<Dot>();
    }

    /**
     * Rebuilds num dots and marks the given one as active. The index check comes after clearing,
     * so a bad index leaves an empty row and throws an unchecked exception.
     */
    public void setDots(int num, int selected) {
        dots.removeAll(dots);
        layout.removeAllViews();
        // The dots were recreated, so nothing is highlighted any more
        lastSelected = -1;

        if (selected >= num) {
            throw new NullPointerException("Selected index cannot be greater than the number of dots");
        }
		
        for (int i = 0; i < num; i++) {
            addDot();
            if (i == selected) {
                highlightDot(selected);
            }
        }
    }

    /**
     * Repeated calls with the same index do nothing, and an index at or past the dot count throws.
     */
    public void setSelected(int index) {
        highlightDot(index);
    }

    public void setDots(int num) {
        dots.removeAll(dots);
        layout.removeAllViews();
        lastSelected = -1;
		
        for (int i = 0; i < num; i++) {
            addDot();
        }
    }
	
    /**
     * This is false until dots exist, and callers check it before selecting so highlightDot is not
     * asked for a missing dot.
     */
    public Boolean hasItems() {
        return dots.size() > 0;
    }

    private void addDot() {
        Log.i("Pager Indicator", "adding dot");
        if (layout == null) {
            throw new NullPointerException("Layout cannot be null");
        }
		
        Dot dot = new Dot();
		
        // Inflating with attachToRoot false and then calling addView keeps the list order and the
        // on-screen order the same.
        dot.view = inflater.inflate(R.layout.pageindicator, layout, false);
        dot.frame = (FrameLayout) dot.view.findViewById(R.id.indicatorFrame);
        dot.image = (ImageView) dot.frame.findViewById(R.id.dot_image);

        dots.add(dot);

        layout.addView(dot.view);
    }
	
    private void highlightDot(int index) {
        if (index >= dots.size()) {
            throw new NullPointerException("Index of Dot is larger than the number of dots in the view");
        }

        // Only the previous and new dots are redrawn, and newly added dots keep whatever image the
        // pageindicator layout gives them.
        if (index != lastSelected) {
            // The bounds check skips restoring a previous dot that no longer exists, but setDots
            // already resets lastSelected to -1.
            if (lastSelected > -1 && lastSelected < dots.size()) {
                dots.get(lastSelected).image.setImageDrawable(inActiveImage);
            }
		
            dots.get(index).image.setImageDrawable(activeImage);
            lastSelected = index;
        }
    }

    private class Dot {
        public View view;
        public ImageView image;
        public FrameLayout frame;
    };

}
