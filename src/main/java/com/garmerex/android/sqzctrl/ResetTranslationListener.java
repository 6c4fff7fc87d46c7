/*
 * When an animation ends, returns its target View to zero horizontal translation, undoing the
 * density-scaled offset that HideTranslationListener sets.
 */
package com.garmerex.android.sqzctrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

class ResetTranslationListener extends AnimatorListenerAdapter {
	final ContentListFragment listFragment;

	ResetTranslationListener(ContentListFragment fragment) {
		listFragment = fragment;
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		View target = (View)((ObjectAnimator)animator).getTarget();
		target.setTranslationX(0.0f);
	}
}
