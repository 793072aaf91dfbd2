package com.rd.d;

import android.util.Pair;

/**
 * Layout math for a row or column of round items: item centres, touch hit tests and swipe
 * progress.
 */
public class a {

    /**
     * Returns the centre of item i on the axis the items run along (x when HORIZONTAL, else y).
     * Returns 0 for a null config.
     */
    public static int a(com.rd.b.b.a indicatorConfig, int i) {
        if (indicatorConfig == null) {
            return 0;
        }

        if (indicatorConfig.x() == com.rd.b.b.b.HORIZONTAL) {
            return b(indicatorConfig, i);
        } else {
            return c(indicatorConfig, i);
        }
    }

    /**
     * X coordinate: the item centre when HORIZONTAL, otherwise the fixed cross-axis centre,
     * shifted by e().
     */
    public static int b(com.rd.b.b.a indicatorConfig, int i) {
        if (indicatorConfig == null) {
            return 0;
        }

        int coordinate = (indicatorConfig.x() == com.rd.b.b.b.HORIZONTAL) ?
                d(indicatorConfig, i) : a(indicatorConfig);

        return coordinate + indicatorConfig.e();
    }

    /**
     * Y coordinate, mirroring b: the cross-axis centre when HORIZONTAL, otherwise the item centre,
     * shifted by f().
     */
    public static int c(com.rd.b.b.a indicatorConfig, int i) {
        if (indicatorConfig == null) {
            return 0;
        }

        int coordinate = (indicatorConfig.x() == com.rd.b.b.b.HORIZONTAL) ?
                a(indicatorConfig) : d(indicatorConfig, i);

        return coordinate + indicatorConfig.f();
    }

    /*
     * Finds the position of the item at the touch point.
     * Returns the position if the touch point is on an item, -1 if not.
     */
    public static int a(com.rd.b.b.a indicatorConfig, float touchX,
                        float touchY) {
        if (indicatorConfig == null) {
            return -1;
        }

        if (indicatorConfig.x() == com.rd.b.b.b.HORIZONTAL) {
            return b(indicatorConfig, touchX, touchY);
        } else {
            return b(indicatorConfig, touchY, touchX);
        }
    }

    /**
     * The first cursor runs along the items and the second across them. Vertical callers pass
     * touchY first.
     */
    private static int b(com.rd.b.b.a config, float currentPositionCursor,
                         float maxMinCursor) {
        int count = config.s();
        int radius = config.c();
        int stroke = config.i();
        int padding = config.d();
        int coordinate = 0;
        int max = config.x() == com.rd.b.b.b.HORIZONTAL ? config.a() : config.b();

        for (int i = 0; i < count; i++) {
            int itemPadding;
            if (i > 0) {
                itemPadding = padding;
            } else {
                // Only the first item gets half padding. With radius 6, stroke 2 and padding 8,
                // item 0 spans 0..17 and item 1 spans 17..38.
                itemPadding = padding / 2;
            }
            // the touch area of an item includes its leading padding
            int end = coordinate + radius * 2 + stroke / 2 + itemPadding;

            // Both ends are inclusive, so a touch on a shared boundary goes to the earlier item.
            if (currentPositionCursor >= coordinate
                    && currentPositionCursor <= end) {
                if (maxMinCursor >= 0 && maxMinCursor <= max) {
                    return i;
                }
            }
            coordinate = end;
        }

        return -1;
    }

    /**
     * Centres lie 2*radius + 2*(stroke/2) + padding apart. With radius 6, stroke 2 and padding 8,
     * they fall at 7, 29, 51.
     */
    private static int d(com.rd.b.b.a indicatorConfig, int index) {
        int count = indicatorConfig.s();
        int radius = indicatorConfig.c();
        int stroke = indicatorConfig.i();
        int padding = indicatorConfig.d();
        int coordinate = 0;

        for (int i = 0; i < count; i++) {
            coordinate += radius + stroke / 2;

            if (index == i) {
                return coordinate;
            }
            coordinate += radius + padding + stroke / 2;
        }

        // An index outside 0..count-1 gives the full length instead. DROP adds 2*radius to that
        // length.
        if (indicatorConfig.y() == com.rd.a.c.a.DROP) {
            coordinate += radius * 2;
        }

        return coordinate;
    }

    /**
     * Centre across the item axis. DROP triples it to leave room for the drop shape.
     */
    private static int a(com.rd.b.b.a indicatorConfig) {
        int radius = indicatorConfig.c();

        if (indicatorConfig.y() == com.rd.a.c.a.DROP) {
            return radius * 3;
        }
        return radius;
    }

    /**
     * Turns a scroll position and offset into a pair of the item being approached and a progress
     * from 0 to 1. It may store a new selection through m().
     */
    public static Pair<Integer, Float> a(com.rd.b.b.a indicatorConfig, int position, float
            positionOffset, boolean isRtl) {

        int count = indicatorConfig.s();
        int lastSelectedPosition = indicatorConfig.t();

        // RTL mirrors the index, so with count 5 position 1 becomes 3. The index is then clamped
        // into 0..count-1.
        position = isRtl ? count - 1 - position : position;

        if (position < 0) {
            position = 0;
        } else if (position > count - 1) {
            position = count - 1;
        }

        boolean isMovingForward = position > lastSelectedPosition;

        // The stored selection follows forward moves, or backward moves that skip more than one
        // item.
        if (isMovingForward || (isRtl ? position - 1 : position + 1) < lastSelectedPosition) {
            indicatorConfig.m(position);
            lastSelectedPosition = position;
        }

        boolean isSlidingToNext = lastSelectedPosition == position && positionOffset != 0;

        // Stored 2, position 1, offset 0.3 gives the pair (1, 0.7).
        float progress = lastSelectedPosition != position || positionOffset == 0
                ? 1 - positionOffset : positionOffset;

        if (progress > 1) {
            progress = 1;
        } else if (progress < 0) progress = 0;

        Pair<Integer, Float> progressPair = new Pair<>(isSlidingToNext
                ? isRtl
                ? position - 1
                : position + 1
                : position, progress);

        return progressPair;
    }

}
