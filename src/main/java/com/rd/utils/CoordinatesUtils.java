/*
 * Computes pixel positions for a line of round indicator items from the Indicator's count, radius,
 * stroke, padding, orientation and animation type. getXCoordinate and getYCoordinate each pick
 * either the along-axis item centre or the fixed cross-axis centre by orientation, then add the
 * config's left or top padding, and getCoordinate returns whichever of the two runs along the
 * items. getPosition does the reverse, mapping a touch point back to an item index by stepping
 * through similar spacing. getProgress stands apart: it reads and may rewrite the config's last
 * selected position, so successive scroll events passed to it depend on the value each call leaves
 * behind.
 */
package com.rd.utils;

import android.util.Pair;

import com.rd.animation.type.AnimationType;
import com.rd.draw.data.Indicator;
import com.rd.draw.data.Orientation;

/**
 * Layout math for a row or column of round items: item centres, touch hit tests and swipe
 * progress.
 */
public class CoordinatesUtils {

    /**
     * Returns the centre of item i on the axis the items run along (x when HORIZONTAL, else y).
     * Returns 0 for a null config.
     */
    public static int getCoordinate(Indicator indicatorConfig, int i) {
        if (indicatorConfig == null) {
            return 0;
        }

        if (indicatorConfig.getOrientation() == Orientation.HORIZONTAL) {
            return getXCoordinate(indicatorConfig, i);
        } else {
            return getYCoordinate(indicatorConfig, i);
        }
    }

    /**
     * X coordinate: the item centre when HORIZONTAL, otherwise the fixed cross-axis centre,
     * shifted by getPaddingLeft().
     */
    public static int getXCoordinate(Indicator indicatorConfig, int i) {
        if (indicatorConfig == null) {
            return 0;
        }

        // Example with radius 6, stroke 2, padding 8, horizontal, left padding 8 and top padding
        // 4: item 1 gives X = 29 + 8 = 37, and its Y is the cross-axis 6 plus 4, so 10.
        int coordinate = (indicatorConfig.getOrientation() == Orientation.HORIZONTAL) ?
                getAlongAxisCoordinate(indicatorConfig, i) : getCrossAxisCoordinate(indicatorConfig);

        return coordinate + indicatorConfig.getPaddingLeft();
    }

    /**
     * Y coordinate, mirroring getXCoordinate: the cross-axis centre when HORIZONTAL, otherwise the
     * item centre, shifted by getPaddingTop().
     */
    public static int getYCoordinate(Indicator indicatorConfig, int i) {
        if (indicatorConfig == null) {
            return 0;
        }

        int coordinate = (indicatorConfig.getOrientation() == Orientation.HORIZONTAL) ?
                getCrossAxisCoordinate(indicatorConfig) : getAlongAxisCoordinate(indicatorConfig, i);

        return coordinate + indicatorConfig.getPaddingTop();
    }

    /*
     * Finds the position of the item at the touch point.
     * Returns the position if the touch point is on an item, -1 if not.
     */
    public static int getPosition(Indicator indicatorConfig, float touchX,
                                  float touchY) {
        if (indicatorConfig == null) {
            return -1;
        }

        // The touch coordinates are swapped for vertical layouts so getFitPosition can always
        // treat its first cursor as the along-axis one; with three vertical items, (5, 29) hits
        // item 1.
        if (indicatorConfig.getOrientation() == Orientation.HORIZONTAL) {
            return getFitPosition(indicatorConfig, touchX, touchY);
        } else {
            return getFitPosition(indicatorConfig, touchY, touchX);
        }
    }

    /**
     * The first cursor runs along the items and the second across them. Vertical callers pass
     * touchY first.
     */
    private static int getFitPosition(Indicator config, float currentPositionCursor,
                                      float maxMinCursor) {
        int count = config.getCount();
        int radius = config.getRadius();
        int stroke = config.getStroke();
        int padding = config.getPadding();
        int coordinate = 0;
        // Both the along-axis ranges and this cross-axis range start at 0 and take no view padding
        // into account.
        int max = config.getOrientation() == Orientation.HORIZONTAL ? config.getHeight() : config.getWidth();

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
            // Each item's range starts where the previous one ended, so the ranges cover the axis
            // without gaps up to the last end; a touch past it falls through to -1, as does any
            // touch when count is 0.
            coordinate = end;
        }

        return -1;
    }

    /**
     * Centres lie 2*radius + 2*(stroke/2) + padding apart. With radius 6, stroke 2 and padding 8,
     * they fall at 7, 29, 51.
     */
    private static int getAlongAxisCoordinate(Indicator indicatorConfig, int index) {
        int count = indicatorConfig.getCount();
        int radius = indicatorConfig.getRadius();
        int stroke = indicatorConfig.getStroke();
        int padding = indicatorConfig.getPadding();
        int coordinate = 0;

        for (int i = 0; i < count; i++) {
            // The first step reaches the centre of item i; the second covers the rest of the item,
            // its stroke half and the gap to the next item.
            coordinate += radius + stroke / 2;

            if (index == i) {
                return coordinate;
            }
            coordinate += radius + padding + stroke / 2;
        }

        // An index outside 0..count-1 gives the full length instead. DROP adds 2*radius to that
        // length.
        if (indicatorConfig.getAnimationType() == AnimationType.DROP) {
            // With count 3 the loop ends at 66, since every item adds its trailing padding; with
            // DROP the result becomes 78.
            coordinate += radius * 2;
        }

        return coordinate;
    }

    /**
     * Centre across the item axis. DROP triples it to leave room for the drop shape.
     */
    private static int getCrossAxisCoordinate(Indicator indicatorConfig) {
        int radius = indicatorConfig.getRadius();

        if (indicatorConfig.getAnimationType() == AnimationType.DROP) {
            // With radius 6 this gives 18 instead of 6.
            return radius * 3;
        }
        return radius;
    }

    /**
     * Turns a scroll position and offset into a pair of the item being approached and a progress
     * from 0 to 1. It may store a new selection through setLastSelectedPosition().
     */
    public static Pair<Integer, Float> getProgress(Indicator indicatorConfig, int position, float
            positionOffset, boolean isRtl) {

        int count = indicatorConfig.getCount();
        int lastSelectedPosition = indicatorConfig.getLastSelectedPosition();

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
            // Writing back changes what the next call compares against: after a jump from 3 back
            // to 1, a following call at 1 with a nonzero offset treats 1 as selected and reports
            // sliding toward 2.
            indicatorConfig.setLastSelectedPosition(position);
            lastSelectedPosition = position;
        }

        // A nonzero offset on the selected item means the scroll is moving off it, so the pair
        // names position + 1 (position - 1 in RTL) rather than position.
        boolean isSlidingToNext = lastSelectedPosition == position && positionOffset != 0;

        // Stored 2, position 1, offset 0.3 gives the pair (1, 0.7).
        float progress = lastSelectedPosition != position || positionOffset == 0
                ? 1 - positionOffset : positionOffset;

        // With offset 1.5 on the selected item the raw progress 1.5 becomes 1, and with -0.5 it
        // becomes 0.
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
