/*
 * Stand-in for the page-indicator widget's settings (the widget is not served here), holding what
 * the app's own layout math com.rd.utils.CoordinatesUtils reads and the stand-in
 * com.rd.PageIndicatorView sets.
 */
package com.rd.draw.data;

import com.rd.animation.type.AnimationType;

public class Indicator {

    private final int radius;
    private final int stroke;
    private final int padding;
    private final Orientation orientation;
    private final AnimationType animationType;
    private int count;
    private int paddingLeft;
    private int paddingTop;
    private int lastSelectedPosition;

    /**
     * Radius, stroke, padding, orientation and animation type are fixed once built here, while the
     * library's Indicator changes them through setters.
     */
    public Indicator(int radius, int stroke, int padding, Orientation orientation, AnimationType animationType) {
        this.radius = radius;
        this.stroke = stroke;
        this.padding = padding;
        this.orientation = orientation;
        this.animationType = animationType;
    }

    /** Height: across the items when HORIZONTAL, along them when VERTICAL. */
    public int getHeight() {
        return orientation == Orientation.HORIZONTAL ? across() : along();
    }

    /** Width: along the items when HORIZONTAL, across them when VERTICAL. */
    public int getWidth() {
        return orientation == Orientation.HORIZONTAL ? along() : across();
    }

    /** The item extent across the row, with room for the drop when DROP (centre at 3 radius). */
    private int across() {
        int extent = radius * 2 + stroke;
        return animationType == AnimationType.DROP ? extent + radius * 4 : extent;
    }

    /** Every item and the padding between them. */
    private int along() {
        return count == 0 ? 0 : count * (radius * 2 + stroke) + (count - 1) * padding;
    }

    public int getRadius() {
        return radius;
    }

    public int getPadding() {
        return padding;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getStroke() {
        return stroke;
    }

    public void setLastSelectedPosition(int position) {
        lastSelectedPosition = position;
    }

    public int getCount() {
        return count;
    }

    public int getLastSelectedPosition() {
        return lastSelectedPosition;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPadding(int left, int top) {
        paddingLeft = left;
        paddingTop = top;
    }
}
