/*
 * Stand-in for the page-indicator widget's settings (the widget is not served here), holding what
 * the app's own layout math com.rd.d.a reads and the stand-in com.rd.PageIndicatorView sets.
 */
package com.rd.b.b;

public class a {

    private final int radius;
    private final int stroke;
    private final int padding;
    private final b orientation;
    private final com.rd.a.c.a animationType;
    private int count;
    private int paddingLeft;
    private int paddingTop;
    private int lastSelectedPosition;

    public a(int radius, int stroke, int padding, b orientation, com.rd.a.c.a animationType) {
        this.radius = radius;
        this.stroke = stroke;
        this.padding = padding;
        this.orientation = orientation;
        this.animationType = animationType;
    }

    /** Height: across the items when HORIZONTAL, along them when VERTICAL. */
    public int a() {
        return orientation == b.HORIZONTAL ? across() : along();
    }

    /** Width: along the items when HORIZONTAL, across them when VERTICAL. */
    public int b() {
        return orientation == b.HORIZONTAL ? along() : across();
    }

    /** The item extent across the row, with room for the drop when DROP (centre at 3 radius). */
    private int across() {
        int extent = radius * 2 + stroke;
        return animationType == com.rd.a.c.a.DROP ? extent + radius * 4 : extent;
    }

    /** Every item and the padding between them. */
    private int along() {
        return count == 0 ? 0 : count * (radius * 2 + stroke) + (count - 1) * padding;
    }

    public int c() {
        return radius;
    }

    public int d() {
        return padding;
    }

    public int e() {
        return paddingLeft;
    }

    public int f() {
        return paddingTop;
    }

    public int i() {
        return stroke;
    }

    public void m(int position) {
        lastSelectedPosition = position;
    }

    public int s() {
        return count;
    }

    public int t() {
        return lastSelectedPosition;
    }

    public b x() {
        return orientation;
    }

    public com.rd.a.c.a y() {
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
