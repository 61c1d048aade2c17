package com.quanevel.mobrookfone.Utililties;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The row of dots in the progress_hud layout: one dot at a time is drawn larger, moving along the
 * row every STEP_MS while the view is drawn.
 */
public class HorizontalDottedProgress extends View {

    private static final int DOTS = 3;
    private static final int STEP_MS = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int current = 0;

    public HorizontalDottedProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = getWidth() / (float) DOTS;
        float radius = Math.min(slot, getHeight()) / 4f;
        for (int i = 0; i < DOTS; i++) {
            canvas.drawCircle(slot * i + slot / 2f, getHeight() / 2f, i == current ? radius * 1.5f : radius, paint);
        }
        // The next dot is drawn large on the next frame after STEP_MS.
        current = (current + 1) % DOTS;
        postInvalidateDelayed(STEP_MS);
    }
}
