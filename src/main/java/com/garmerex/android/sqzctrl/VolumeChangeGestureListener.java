/*
 * Turns scroll gestures into volume changes through a callback. Each touch-down clears the
 * accumulated delta and back-dates the last post, so the first qualifying scroll can post at once.
 * Scrolls mostly along the volume axis build a density-scaled delta, which is added to the
 * callback's current volume, clamped to 0..100 and posted at most once per 200 ms.
 */
package com.garmerex.android.sqzctrl;

import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class VolumeChangeGestureListener extends GestureDetector.SimpleOnGestureListener {
	private float _volDelta = 0;
	private long _lastVolPostTime = 0;
	private float _density = 1.0f;
	private onVolumeChangeGesture _callback;
	/**
	 * setOrientation ignores values outside 0..1, so this stays horizontal unless set to vertical.
	 */
	private int _orientation = HORIZONTAL_ORIENTATION;
	public static final int HORIZONTAL_ORIENTATION = 0;
	public static final int VERTICAL_ORIENTATION = 1;
	
	public interface onVolumeChangeGesture extends GestureListenerInterface {
		void onVolumeChanged(int newVol);
		int getVolume();
	}
	
	VolumeChangeGestureListener(float density, onVolumeChangeGesture callback) {
		_callback = callback;
		_density = density;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		_lastVolPostTime = SystemClock.uptimeMillis() - 200;
		_volDelta = 0;
		return super.onDown(e);
	}
	
	public void setOrientation(int orientation) {
		if (orientation >= HORIZONTAL_ORIENTATION && orientation <= VERTICAL_ORIENTATION)
			_orientation = orientation;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (_callback.isEnabled()) {
			// dY is the distance along the volume axis, dX across it
			float dX = 0, dY = 0;
			// In vertical mode the two distances swap roles, and distanceX has its sign inverted.
			if (_orientation > 0) {
				dY = -distanceX;
				dX = distanceY;
			} else {
				dX = distanceX;
				dY = distanceY;
			}
			// Along-axis movement must exceed twice the cross movement; for example, dY 10 with dX
			// 4 qualifies, while dX 6 falls through to the default handler.
			if (Math.abs(dX) < (Math.abs(dY) / 2)) {
				//We want to do a volume change
				_volDelta += dY / _density / 5;
				// A positive delta needs a full step to post, while any negative delta floors to
				// at least -1, so -0.2 qualifies and 50 + -0.2 truncates to 49.
				if (Math.floor(_volDelta) != 0 && SystemClock.uptimeMillis() - _lastVolPostTime > 200) {
					_lastVolPostTime = SystemClock.uptimeMillis();
					// A negative current volume skips the post but keeps the accumulated delta.
					if (_callback.getVolume() >= 0) {
						long volPost = (long)(_callback.getVolume() + _volDelta);
						_volDelta = 0;
						if (volPost < 0)
							volPost = 0;
						else if (volPost > 100)
							volPost = 100;
						_callback.onVolumeChanged((int)volPost);
					}
				}
				return true;
			}
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
}
