/*
 * Shows and hides a target view with one inflated ObjectAnimator, which plays forward to show and
 * in reverse to hide, and can hide the view again after a timeout. The animator listener sets the
 * view VISIBLE when a forward run starts at fraction 0 and GONE when a run ends at fraction 0,
 * then calls the onShown or onHidden hook. onShow and onHide are veto hooks: returning true skips
 * the animation, and the base versions notify the Listener. A local broadcast receiver, registered
 * only between onResume and onPause, hides the popup at once on a server disconnect. onCreate must
 * set the animation id before onActivityCreated inflates the animator, and setTarget needs that
 * animator to exist.
 */
package com.garmerex.android.sqzctrl;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

public abstract class PopupFragment extends Fragment {
	private final static String TAG = "PopupFragment";

	public interface Listener {
		public void onShow();
		public void onHide();
	};

	protected LocalBroadcastManager mLbm;
	/**
	 * Milliseconds used for showing and for the default hide, and added to the auto-hide delay
	 * after a show.
	 */
	protected int mDuration = 300;
	protected int mAnimationId;
	protected ObjectAnimator mAnimator;
	
	private IntentFilter _intentFilter;
	private View _target;
	private int _autoHideTimeout = 0;
	private Handler _handler = new Handler();
	private Listener _showHideListener = null;
	/**
	 * True from the moment hide starts the reverse run until that run ends at fraction 0; show
	 * uses it to turn a running hide around.
	 */
	boolean _isHiding = false;
		
	protected abstract int getAnimationId();
	
	/**
	 * One shared instance, so removeCallbacks can cancel whichever auto-hide is pending.
	 */
	private Runnable _hide = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};
	
	// Hide when the server disconnects
	private BroadcastReceiver EventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A subclass that returns true from onDisconnect keeps the popup open.
			if (!onDisconnect())
				PopupFragment.this.hide(0, true);
		}
	};

	public void hide() {
		hide(mDuration, true);
	}
	
	public synchronized void hide(int time, boolean notify) {
		stopAutoHide();
		// onHide is reached only when a target exists and no hide is running, so the listener is
		// told once per real hide attempt.
		if (_target == null || _isHiding || onHide(notify)) 
			return;
		// A time of 0, as passed by onPause and the disconnect receiver, hides with no visible
		// transition.
		mAnimator.setDuration(time);
		mAnimator.reverse();

		_isHiding = true;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mLbm = LocalBroadcastManager.getInstance(getActivity());
		
		mAnimator = (ObjectAnimator)AnimatorInflater.loadAnimator(getActivity(), mAnimationId);

		mAnimator.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animator) {
				// An end at fraction 0 means a reverse run finished, which is a hide; a completed
				// show ends at 1 and leaves the view as it is.
				if ((((ObjectAnimator)animator).getAnimatedFraction() == 0f)) {
					_isHiding = false;
					View arg = (View)((ObjectAnimator)animator).getTarget();
					if (arg != null) {
						arg.setVisibility(View.GONE);
						onHidden();
					}
				}
			}
			
			public void onAnimationStart(Animator animator) {
				// A start at fraction 0 means a forward run from the hidden state; a reverse run
				// starts at 1 and does not touch visibility here.
				if (((ObjectAnimator)animator).getAnimatedFraction() == 0f) {
					View arg = (View)((ObjectAnimator)animator).getTarget();
					if (arg != null) {
						arg.setVisibility(View.VISIBLE);
						onShown();
					}
				}
			}
		});
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The subclass supplies the resource here so that onActivityCreated can load the animator.
		mAnimationId = getAnimationId();

		_intentFilter = new IntentFilter();
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.SERVER_DISCONNECT");
	}
	
	protected boolean onDisconnect() {
		return false;
	}
	
	protected void onHidden() { }
	
	protected boolean onHide(boolean notify) {
		if (notify && _showHideListener != null)
			_showHideListener.onHide();
		return false;
	}

	public void onPause() {
		mLbm.unregisterReceiver(EventReceiver);
		// Hiding at once on pause keeps the popup from still showing when the fragment resumes.
		hide(0, true);
		super.onPause();
	}
	
	public void onResume() {
		super.onResume();

		mLbm.registerReceiver(EventReceiver, _intentFilter);
	}

	protected boolean onShow() {
		if (_showHideListener != null)
			_showHideListener.onShow();
		return false;
	}
	
	protected void onShown() { }

	/**
	 * Cancels any pending hide under the old timeout; the new value applies from the next show or
	 * startAutoHide, and 0 or less turns auto-hide off.
	 */
	public void setAutoHideTimeout(int i) {
		if (_autoHideTimeout > 0)
			_handler.removeCallbacks(_hide);

		_autoHideTimeout = i;
	}

	public void setListener(Listener listener) {
		_showHideListener = listener;
	}
	
	public void setTarget(View view) {
		if (_autoHideTimeout > 0)
			_handler.removeCallbacks(_hide);

		_target = view;

		// A null view leaves the animator's old target in place, but show and hide do nothing
		// while _target is null.
		if (view != null)
			mAnimator.setTarget(view);
	}
	
	public synchronized void show() {
		if (_autoHideTimeout > 0)
			_handler.removeCallbacks(_hide);
		
		if (_target == null || onShow()) 
			return;
		
		// A running hide is reversed from its current point; when the popup is fully shown
		// (fraction 1) nothing restarts, and only the auto-hide timer is reset.
		if (_isHiding) {
			_isHiding = false;
			mAnimator.reverse();
		} else if (mAnimator.getAnimatedFraction() == 0f) {
			mAnimator.setDuration(mDuration);
			mAnimator.start();
		}

		if (_autoHideTimeout > 0) {
			// The delay covers the show animation as well, e.g. 2000 + 300 = 2300 ms after show.
			_handler.postDelayed(_hide, _autoHideTimeout + mDuration);
		}
		
	}
	
	/**
	 * Restarts the countdown after user interaction, without the allowance for the show animation.
	 */
	public void startAutoHide() {
		if (_autoHideTimeout > 0) {
			_handler.removeCallbacks(_hide);
			_handler.postDelayed(_hide, _autoHideTimeout);
		}
	}

	public void stopAutoHide() { 
		if (_autoHideTimeout > 0)
			_handler.removeCallbacks(_hide);
	}

}
