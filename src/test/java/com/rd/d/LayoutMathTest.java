package com.rd.d;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.rd.b.b.b;

/** The indicator's layout math: radius 6, stroke 2, padding 8, three items unless said. */
@RunWith(RobolectricTestRunner.class)
public class LayoutMathTest {

	private static com.rd.b.b.a config(b orientation, com.rd.a.c.a type, int count) {
		com.rd.b.b.a config = new com.rd.b.b.a(6, 2, 8, orientation, type);
		config.setCount(count);
		return config;
	}

	@Test
	public void centresRunAlongTheAxisAndShiftByPadding() {
		com.rd.b.b.a h = config(b.HORIZONTAL, com.rd.a.c.a.NONE, 3);
		assertEquals(7, a.a(h, 0));
		assertEquals(29, a.a(h, 1));
		assertEquals(51, a.a(h, 2));
		h.setPadding(8, 4);
		assertEquals(37, a.b(h, 1));
		assertEquals(10, a.c(h, 1));

		com.rd.b.b.a v = config(b.VERTICAL, com.rd.a.c.a.NONE, 3);
		v.setPadding(8, 4);
		assertEquals(55, a.a(v, 2));
		assertEquals(14, a.b(v, 2));
	}

	@Test
	public void dropCentresCrossAxisAtThreeRadii() {
		com.rd.b.b.a h = config(b.HORIZONTAL, com.rd.a.c.a.DROP, 3);
		assertEquals(18, a.c(h, 0));
		assertEquals(29, a.b(h, 1));
		com.rd.b.b.a v = config(b.VERTICAL, com.rd.a.c.a.DROP, 3);
		assertEquals(18, a.b(v, 1));
		assertEquals(29, a.c(v, 1));
	}

	@Test
	public void touchHitsItemOrMisses() {
		com.rd.b.b.a h = config(b.HORIZONTAL, com.rd.a.c.a.NONE, 3);
		assertEquals(0, a.a(h, 0f, 5f));
		assertEquals(0, a.a(h, 17f, 5f));
		assertEquals(1, a.a(h, 17.5f, 14f));
		assertEquals(1, a.a(h, 38f, 0f));
		assertEquals(2, a.a(h, 59f, 5f));
		assertEquals(-1, a.a(h, 59.5f, 5f));
		assertEquals(-1, a.a(h, 29f, 14.5f));
		assertEquals(-1, a.a(h, 29f, -1f));
		assertEquals(-1, a.a(h, -1f, 5f));

		com.rd.b.b.a v = config(b.VERTICAL, com.rd.a.c.a.NONE, 3);
		assertEquals(1, a.a(v, 5f, 29f));
		assertEquals(0, a.a(v, 5f, 17f));
		assertEquals(2, a.a(v, 0f, 50f));
		assertEquals(-1, a.a(v, -1f, 29f));
		assertEquals(-1, a.a(v, 5f, 60f));
	}

	private static void assertPair(int position, float progress, Pair<Integer, Float> pair) {
		assertEquals(position, (int) pair.first);
		assertEquals(progress, pair.second, 1e-6f);
	}

	@Test
	public void swipeProgressPair() {
		com.rd.b.b.a c = config(b.HORIZONTAL, com.rd.a.c.a.NONE, 5);
		c.m(2);
		// Forward from the selected item: heading for the next one.
		assertPair(3, 0.3f, a.a(c, 2, 0.3f, false));
		// Backward by one: heading for position, selection kept.
		assertPair(1, 0.7f, a.a(c, 1, 0.3f, false));
		assertEquals(2, c.t());
		// Past the selection forward: it moves along.
		assertPair(3, 1f, a.a(c, 3, 0f, false));
		assertEquals(3, c.t());
		// Back by more than one: the selection jumps.
		assertPair(2, 0.6f, a.a(c, 1, 0.6f, false));
		assertEquals(1, c.t());

		// RTL mirrors position 1 to 3, 2 to 2, takes it as selected and heads for the lower item.
		c.m(3);
		assertPair(2, 0.3f, a.a(c, 1, 0.3f, true));
		assertPair(1, 0.25f, a.a(c, 2, 0.25f, true));
		assertEquals(2, c.t());

		// Positions clamp into 0..count-1, progress into 0..1.
		c.m(2);
		assertPair(4, 1f, a.a(c, 9, 0f, false));
		assertEquals(4, c.t());
		assertPair(0, 1f, a.a(c, -3, 0f, false));
		assertEquals(0, c.t());
		assertPair(1, 1f, a.a(c, 0, 1.5f, false));
		assertPair(1, 0f, a.a(c, -3, -0.5f, false));
	}
}
