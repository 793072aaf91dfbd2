/*
 * Checks CoordinatesUtils against hand-worked numbers for one small config in both orientations:
 * centres with padding shifts, the DROP cross-axis offset, touch hits on range edges, and the
 * progress pair. The progress test reuses a single config, so each of its expected pairs depends
 * on the selection the call before it left.
 */
package com.rd.utils;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.rd.animation.type.AnimationType;
import com.rd.draw.data.Indicator;
import com.rd.draw.data.Orientation;

/** The indicator's layout math: radius 6, stroke 2, padding 8, three items unless said. */
@RunWith(RobolectricTestRunner.class)
public class CoordinatesUtilsTest {

	private static Indicator config(Orientation orientation, AnimationType type, int count) {
		Indicator config = new Indicator(6, 2, 8, orientation, type);
		config.setCount(count);
		return config;
	}

	@Test
	public void centresRunAlongTheAxisAndShiftByPadding() {
		Indicator h = config(Orientation.HORIZONTAL, AnimationType.NONE, 3);
		assertEquals(7, CoordinatesUtils.getCoordinate(h, 0));
		assertEquals(29, CoordinatesUtils.getCoordinate(h, 1));
		assertEquals(51, CoordinatesUtils.getCoordinate(h, 2));
		h.setPadding(8, 4);
		// Padding (8, 4) moves X by 8 and Y by 4: 29 + 8 = 37 and 6 + 4 = 10.
		assertEquals(37, CoordinatesUtils.getXCoordinate(h, 1));
		assertEquals(10, CoordinatesUtils.getYCoordinate(h, 1));

		Indicator v = config(Orientation.VERTICAL, AnimationType.NONE, 3);
		v.setPadding(8, 4);
		// Vertical item 2 centres at 51 plus top padding 4 = 55, and its X is the cross-axis 6
		// plus left padding 8 = 14.
		assertEquals(55, CoordinatesUtils.getCoordinate(v, 2));
		assertEquals(14, CoordinatesUtils.getXCoordinate(v, 2));
	}

	@Test
	public void dropCentresCrossAxisAtThreeRadii() {
		Indicator h = config(Orientation.HORIZONTAL, AnimationType.DROP, 3);
		// DROP moves only the cross-axis centre, to 3 × 6 = 18; the along-axis centre of item 1
		// stays at 29.
		assertEquals(18, CoordinatesUtils.getYCoordinate(h, 0));
		assertEquals(29, CoordinatesUtils.getXCoordinate(h, 1));
		Indicator v = config(Orientation.VERTICAL, AnimationType.DROP, 3);
		assertEquals(18, CoordinatesUtils.getXCoordinate(v, 1));
		assertEquals(29, CoordinatesUtils.getYCoordinate(v, 1));
	}

	@Test
	public void touchHitsItemOrMisses() {
		Indicator h = config(Orientation.HORIZONTAL, AnimationType.NONE, 3);
		assertEquals(0, CoordinatesUtils.getPosition(h, 0f, 5f));
		// 17 is the shared edge of items 0 and 1 and goes to item 0; 17.5 is the first value
		// tested past it.
		assertEquals(0, CoordinatesUtils.getPosition(h, 17f, 5f));
		assertEquals(1, CoordinatesUtils.getPosition(h, 17.5f, 14f));
		assertEquals(1, CoordinatesUtils.getPosition(h, 38f, 0f));
		assertEquals(2, CoordinatesUtils.getPosition(h, 59f, 5f));
		// The last range ends at 59, so 59.5 misses; on the cross axis 14 hits and 14.5 misses, so
		// the limit in this config is 14.
		assertEquals(-1, CoordinatesUtils.getPosition(h, 59.5f, 5f));
		assertEquals(-1, CoordinatesUtils.getPosition(h, 29f, 14.5f));
		assertEquals(-1, CoordinatesUtils.getPosition(h, 29f, -1f));
		assertEquals(-1, CoordinatesUtils.getPosition(h, -1f, 5f));

		Indicator v = config(Orientation.VERTICAL, AnimationType.NONE, 3);
		// The roles swap: the second argument, 29, picks item 1, and the first is checked against
		// the cross-axis range.
		assertEquals(1, CoordinatesUtils.getPosition(v, 5f, 29f));
		assertEquals(0, CoordinatesUtils.getPosition(v, 5f, 17f));
		assertEquals(2, CoordinatesUtils.getPosition(v, 0f, 50f));
		assertEquals(-1, CoordinatesUtils.getPosition(v, -1f, 29f));
		assertEquals(-1, CoordinatesUtils.getPosition(v, 5f, 60f));
	}

	private static void assertPair(int position, float progress, Pair<Integer, Float> pair) {
		// Uses a tolerance because the float result of 1 - 0.3 need not be exactly 0.7.
		assertEquals(position, (int) pair.first);
		assertEquals(progress, pair.second, 1e-6f);
	}

	@Test
	public void swipeProgressPair() {
		Indicator c = config(Orientation.HORIZONTAL, AnimationType.NONE, 5);
		c.setLastSelectedPosition(2);
		// Forward from the selected item: heading for the next one.
		assertPair(3, 0.3f, CoordinatesUtils.getProgress(c, 2, 0.3f, false));
		// Backward by one: heading for position, selection kept.
		assertPair(1, 0.7f, CoordinatesUtils.getProgress(c, 1, 0.3f, false));
		assertEquals(2, c.getLastSelectedPosition());
		// Past the selection forward: it moves along.
		assertPair(3, 1f, CoordinatesUtils.getProgress(c, 3, 0f, false));
		assertEquals(3, c.getLastSelectedPosition());
		// Back by more than one: the selection jumps.
		assertPair(2, 0.6f, CoordinatesUtils.getProgress(c, 1, 0.6f, false));
		assertEquals(1, c.getLastSelectedPosition());

		// RTL mirrors position 1 to 3, 2 to 2, takes it as selected and heads for the lower item.
		c.setLastSelectedPosition(3);
		// Mirrored 3 equals the selection; since 3 - 1 = 2 < 3 the selection is stored again, and
		// the nonzero offset points to 2 with progress 0.3.
		assertPair(2, 0.3f, CoordinatesUtils.getProgress(c, 1, 0.3f, true));
		assertPair(1, 0.25f, CoordinatesUtils.getProgress(c, 2, 0.25f, true));
		assertEquals(2, c.getLastSelectedPosition());

		// Positions clamp into 0..count-1, progress into 0..1.
		c.setLastSelectedPosition(2);
		assertPair(4, 1f, CoordinatesUtils.getProgress(c, 9, 0f, false));
		assertEquals(4, c.getLastSelectedPosition());
		assertPair(0, 1f, CoordinatesUtils.getProgress(c, -3, 0f, false));
		assertEquals(0, c.getLastSelectedPosition());
		// Position 0 is now selected, so offset 1.5 points to item 1 and clamps to 1; next, -3
		// clamps to 0 and offset -0.5 clamps to 0.
		assertPair(1, 1f, CoordinatesUtils.getProgress(c, 0, 1.5f, false));
		assertPair(1, 0f, CoordinatesUtils.getProgress(c, -3, -0.5f, false));
	}
}
