/*
 * Gives every ViewPager page-change callback an empty body, so subclasses override only the
 * callbacks they need.
 */
package pl.meltatix.fingerscanner.listeners;

import android.support.v4.view.ViewPager;

public abstract class PageChangeListenerAdapter implements ViewPager.OnPageChangeListener {

	public void onPageSelected(final int position) {}

	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

	public void onPageScrollStateChanged(final int state) {}
}
