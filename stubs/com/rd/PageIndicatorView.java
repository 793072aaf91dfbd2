/*
 * Stand-in for the page-indicator widget com.rd.PageIndicatorView (not served here): a row of
 * `count` dots, the selected one in another colour, placed by the app's own layout math
 * com.rd.utils.CoordinatesUtils.
 */
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rd.animation.type.AnimationType;
import com.rd.draw.data.Indicator;
import com.rd.draw.data.Orientation;
import com.rd.utils.CoordinatesUtils;

public class PageIndicatorView extends View {

    private final Indicator config;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        config = new Indicator(Math.round(6 * density), Math.round(2 * density), Math.round(8 * density),
                Orientation.HORIZONTAL, AnimationType.NONE);
    }

    public void setCount(int count) {
        config.setCount(count);
        requestLayout();
        invalidate();
    }

    public void setSelection(int position) {
        // Nothing is animated or range-checked here, unlike the library, which animates the move;
        // a position outside 0 to count - 1 leaves every dot unselected.
        config.setLastSelectedPosition(position);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(config.getWidth() + getPaddingLeft() + getPaddingRight(),
                config.getHeight() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        config.setPadding(getPaddingLeft(), getPaddingTop());
        for (int i = 0; i < config.getCount(); i++) {
            paint.setColor(i == config.getLastSelectedPosition() ? 0xFF2196F3 : 0x80FFFFFF);
            canvas.drawCircle(CoordinatesUtils.getXCoordinate(config, i), CoordinatesUtils.getYCoordinate(config, i),
                    config.getRadius(), paint);
        }
    }
}
