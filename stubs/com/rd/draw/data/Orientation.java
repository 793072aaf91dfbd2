/*
 * Stand-in for the page-indicator widget's orientation (the widget is not served here); used by
 * the app's own layout math com.rd.utils.CoordinatesUtils.
 */
package com.rd.draw.data;

public enum Orientation {
    HORIZONTAL,
    VERTICAL
}
