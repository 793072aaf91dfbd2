/*
 * Stand-in for the page-indicator widget's orientation (the widget is not served here); used by
 * the app's own layout math com.rd.d.a.
 */
package com.rd.b.b;

public enum b {
    HORIZONTAL,
    VERTICAL
}
