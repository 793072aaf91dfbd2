/*
 * Adapter for Animation.AnimationListener whose three callbacks do nothing, so a subclass
 * implements only the end callback.
 */
package pl.meltatix.fingerscanner.listeners;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener {

	/**
	 * Empty bodies, so subclasses override only onAnimationEnd.
	 */
	public void onAnimationStart(Animation animation) {}

	public void onAnimationEnd(Animation animation) {}

	public void onAnimationRepeat(Animation animation) {}
}
