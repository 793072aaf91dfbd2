/*
 * Gives both AbsListView scroll callbacks empty bodies, so subclasses override just the one they
 * use.
 */
package pl.meltatix.fingerscanner.listeners;

import android.widget.AbsListView;

public abstract class ScrollListenerAdapter implements AbsListView.OnScrollListener {

	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

}
