/*
 * A view that draws a filled circle of the given diameter, using the paint set up by the
 * color-and-diameter constructor.
 */
package com.evrelio.familyfictionmagazine.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleBackground extends View {
    private Paint paint;
    private float radius;
    private int color;

    public CircleBackground(Context context) {
        super(context);
    }

    public CircleBackground(Context context, int col, float diam) {
        super(context);
        paint = new Paint();
        paint.setColor(col);
        radius = diam/2f;
        color=col;
    }

    public CircleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centring at (radius, radius) puts the circle against the left and top edges; a diameter
        // of 40 gives centre (20, 20) and radius 20.
        canvas.drawCircle(radius, radius, radius, paint);
    }
}
