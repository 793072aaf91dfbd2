/*
 * Stand-in for the page-indicator widget's animation type (the widget is not served here). DROP
 * is the one com.rd.utils.CoordinatesUtils checks; NONE is what the stand-in
 * com.rd.PageIndicatorView uses.
 */
package com.rd.animation.type;

/**
 * Only two of the library's animation types are kept here.
 */
public enum AnimationType {
    NONE,
    DROP
}
