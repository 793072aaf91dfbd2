/*
 * Stand-in for the page-indicator widget's animation type (the widget is not served here). DROP
 * is the one com.rd.d.a checks; NONE is what the stand-in com.rd.PageIndicatorView uses.
 */
package com.rd.a.c;

public enum a {
    NONE,
    DROP
}
