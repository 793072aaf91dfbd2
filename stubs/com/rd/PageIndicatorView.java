/*
 * Stand-in for the page-indicator widget com.rd.PageIndicatorView (not served here): a row of
 * `count` dots, the selected one in another colour, placed by the app's own layout math
 * com.rd.d.a.
 */
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {

    private final com.rd.b.b.a config;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        config = new com.rd.b.b.a(Math.round(6 * density), Math.round(2 * density), Math.round(8 * density),
                com.rd.b.b.b.HORIZONTAL, com.rd.a.c.a.NONE);
    }

    public void setCount(int count) {
        config.setCount(count);
        requestLayout();
        invalidate();
    }

    public void setSelection(int position) {
        config.m(position);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(config.b() + getPaddingLeft() + getPaddingRight(),
                config.a() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        config.setPadding(getPaddingLeft(), getPaddingTop());
        for (int i = 0; i < config.s(); i++) {
            paint.setColor(i == config.t() ? 0xFF2196F3 : 0x80FFFFFF);
            canvas.drawCircle(com.rd.d.a.b(config, i), com.rd.d.a.c(config, i), config.c(), paint);
        }
    }
}
