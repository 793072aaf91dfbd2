package pl.meltatix.fingerscanner.listeners;

import android.support.v4.view.ViewPager;

public abstract class PageChangeListenerAdapter implements ViewPager.f {

	/**
	 * Empty bodies let subclasses override only the callbacks they use.
	 */
	public void a(final int position) {}

	public void a(final int position, final float positionOffset, final int positionOffsetPixels) {}

	public void b(final int state) {}
}
