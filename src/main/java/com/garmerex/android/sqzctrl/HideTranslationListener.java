/*
 * When an animation ends, shifts its target View left by 25 units scaled by
 * SqueezeControl.pixelDensity; with density 2 that is -50 pixels. The animator must be an
 * ObjectAnimator whose target is a View.
 */
package com.garmerex.android.sqzctrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

class HideTranslationListener extends AnimatorListenerAdapter {
	final ContentListFragment listFragment;

	HideTranslationListener(ContentListFragment fragment) {
		listFragment = fragment;
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		View target = (View) ((ObjectAnimator)animator).getTarget();
		target.setTranslationX(-25.0f * SqueezeControl.pixelDensity);
	}
}
