/*
 * Drives a landscape layout where a middle panel and a right panel each slide horizontally between
 * translation 0 and pWidth, moved by finger drags, button taps and the open and close calls. The
 * touch listeners record a baseline on the first pointer down and move the panels by the raw X
 * distance of one active pointer. On release they either snap a panel to an edge with a
 * speed-matched animation or, after a button tap, toggle it. Every animation runs through the
 * single _panelAnimator set, and _slideListener tracks right-panel motion, re-crops the shared
 * background bitmap and reports slide ends. init must run before the touch, animation and
 * background methods, since they use the views and animators it sets up.
 */
package com.garmerex.android.sqzctrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SPHLand implements SlidePanelHandler {

	protected static final String TAG = "SlidePanelHandler";
	/**
	 * Duration in milliseconds for single-panel slides, and the upper limit for release animations
	 * in handleActionUp.
	 */
	private static final int SLIDE_DURATION = 300;
	/**
	 * Used for each half of a two-panel sequence, so the pair together takes 500 ms.
	 */
	private static final int SHORT_SLIDE_DURATION = 250;

	private Bitmap _bgBitmap;

	/**
	 * Raw X distance of the active pointer from downRawX, measured from the down rather than the
	 * last move, so each move sets an absolute position.
	 */
	float currDelta;
	private Resources _res;
	private RelativeLayout _lPanel;
	RelativeLayout _mPanel;
	private RelativeLayout _rContent;
	RelativeLayout _rPanel;
	private ImageView _mBg;
	private ImageView _rBg;
	private View _mScreen;
	private View _rScreen;
	ObjectAnimator _mOpen;
	ObjectAnimator _mClose;
	ObjectAnimator _rOpen;
	ObjectAnimator _rClose;
	private float mTouchSlop;
	/**
	 * Panel translations captured at the first down of a gesture; move and release are both
	 * measured against them.
	 */
	float mInitialX;
	float rInitialX;
	private int shadowWidth;
	/**
	 * Ratio of bitmap pixels to content pixels, used by adjustBg to map view positions into
	 * _bgBitmap.
	 */
	private float scale = 1;
	/**
	 * Top row of the vertically centred band cropped from the bitmap.
	 */
	private int bgOffset = 0;
	private int bgHeight = 0;

	/**
	 * The one animation set in charge; every gesture and call cancels it before starting another.
	 */
	AnimatorSet _panelAnimator = null;
	/**
	 * Active pointer id; a negative value means no gesture is in progress, which is what
	 * handleActionDown tests.
	 */
	int _currPointerId = MotionEvent.INVALID_POINTER_ID;
	/**
	 * Set once movement passes the touch slop; on release it tells a drag from a tap.
	 */
	boolean dragging = false;
	/**
	 * True while an animation moves the right panel.
	 */
	boolean rMoving = false;

	// animation ramp profiles
	TimeInterpolator accel = new AccelerateInterpolator();
	TimeInterpolator decel = new DecelerateInterpolator();
	TimeInterpolator accelDecel = new AccelerateDecelerateInterpolator();

	private float pixelDensity;
	/**
	 * Both the width of a panel and the full travel of each sliding panel.
	 */
	int pWidth;
	float downRawX;
	float downLocalX;

	/**
	 * Extra pointers waiting to take over, keyed by id with {localX, raw-equivalent X}; the sorted
	 * map makes firstEntry the lowest id.
	 */
	ConcurrentSkipListMap<Integer, float[]> _dragIds = new ConcurrentSkipListMap<Integer, float[]>();

	// Listen for slide start/stop
	OnSlideListener _listener;

	/**
	 * Handle all touch events over the middle panel area including the arrow
	 * button
	 */
	private View.OnTouchListener _middlePanelTouchListener = new View.OnTouchListener() {
		public boolean onTouch(final View v, MotionEvent event) {

			int index = event.getActionIndex();
			int id = event.getPointerId(index);

			switch (event.getActionMasked()) {

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Downs are ignored while the right panel animates, so a touch here cannot cancel
				// that animation through handleActionDown.
				if (!rMoving) {
					handleActionDown(event, _mPanel);
					// The touch area consumes the event, but buttons get false so their own press
					// handling still runs.
					if (!(v instanceof ImageButton)) {
						return true;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (_currPointerId == id) {

					// Another finger is still down, so it becomes active with its saved baselines
					// and the gesture continues without snapping.
					if (!_dragIds.isEmpty()) {
						/*
						 * Remaining pointer, make it the active one
						 */
						Map.Entry<Integer, float[]> nextDrag = _dragIds.firstEntry();
						float[] coords = nextDrag.getValue();
						downLocalX = coords[0];
						downRawX = coords[1];
						_currPointerId = nextDrag.getKey();
						_dragIds.remove(_currPointerId);
						return true;

					} else if (dragging) {
						handleActionUp(event, mInitialX, _mPanel);

					} else if (v instanceof ImageButton) {
						if (_panelAnimator != null) {
							_panelAnimator.cancel();
						}
						_panelAnimator = new AnimatorSet();
						// pWidth / 2 is integer division; with pWidth 590 a panel below 295 opens
						// and one at 295 or beyond closes.
						if (_mPanel.getTranslationX() < pWidth / 2) {
							_mOpen.setDuration(SLIDE_DURATION).setInterpolator(accelDecel);
							_panelAnimator.play(_mOpen);
						} else {
							_mClose.setDuration(SLIDE_DURATION).setInterpolator(accelDecel);
							_panelAnimator.play(_mClose);
						}
						_panelAnimator.start();
					}
					// Clearing the id lets the next down start a fresh gesture and take new
					// baselines.
					_currPointerId = MotionEvent.INVALID_POINTER_ID;
				} else {
					// not the active pointer
					_dragIds.remove(Integer.valueOf(id));
				}

				if (!(v instanceof ImageButton)) {
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (_currPointerId == id) {
					currDelta = event.getRawX() - downRawX;
					handleActionMove(currDelta, mInitialX, _mPanel);
				}
				return true;

			}
			return false;
		}
	};

	/**
	 * Handle all touch events over the entire right panel 
	 */
	private View.OnTouchListener _rightPanelTouchListener = new View.OnTouchListener() {
		public boolean onTouch(final View v, MotionEvent event) {

			int index = event.getActionIndex();
			int id = event.getPointerId(index);

			switch (event.getActionMasked()) {

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				handleActionDown(event, _rPanel);
				if (!(v instanceof ImageButton)) {
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (_currPointerId == id) {

					if (!_dragIds.isEmpty()) {
						/*
						 * Remaining pointer, make it the active one
						 */
						Map.Entry<Integer, float[]> nextDrag = _dragIds.firstEntry();
						float[] coords = nextDrag.getValue();
						downLocalX = coords[0];
						downRawX = coords[1];
						_currPointerId = nextDrag.getKey();
						_dragIds.remove(_currPointerId);
						return true;

					} else if (dragging) {
						// The release snaps whichever panel the drag moved last: the middle one if
						// it is open at all, otherwise the right one.
						if (_mPanel.getTranslationX() > 0) {
							handleActionUp(event, mInitialX, _mPanel);
						} else {
							handleActionUp(event, rInitialX, _rPanel);
						}

					} else if (v instanceof ImageButton) {
						if (_panelAnimator != null) {
							_panelAnimator.cancel();
						}
						_panelAnimator = new AnimatorSet();
						if (_mPanel.getTranslationX() > 0) {
							_mClose.setDuration(SHORT_SLIDE_DURATION).setInterpolator(accel);
							_rClose.setDuration(SHORT_SLIDE_DURATION).setInterpolator(decel);
							// after(_mClose) makes the middle panel close first, then the right
							// one.
							_panelAnimator.play(_rClose).after(_mClose);
						} else {
							if (_rPanel.getTranslationX() < pWidth / 2) {
								_rOpen.setDuration(SLIDE_DURATION).setInterpolator(accelDecel);
								_panelAnimator.play(_rOpen);
							} else {
								_rClose.setDuration(SLIDE_DURATION).setInterpolator(accelDecel);
								_panelAnimator.play(_rClose);
							}
						}
						_panelAnimator.start();
					}
					_currPointerId = MotionEvent.INVALID_POINTER_ID;
				} else {
					// not the active pointer
					_dragIds.remove(Integer.valueOf(id));
				}

				if (!(v instanceof ImageButton)) {
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (_currPointerId == id) {
					currDelta = event.getRawX() - downRawX;
					float mDelta;
					float mX = _mPanel.getTranslationX();

					// move the middle panel while it is open, else the right panel first
					if (mX > 0) {
						// The drag distance is reduced by how far the right panel already moved in
						// this gesture, so that movement is not applied twice.
						handleActionMove(currDelta - _rPanel.getTranslationX() + rInitialX, mInitialX, _mPanel);
					} else {
						// The right panel moves first and the returned overflow opens the middle
						// panel. With pWidth 500, rInitialX 450, mInitialX 0 and a drag of +100,
						// the right panel clamps at 500 and overflow 50 moves the middle panel to
						// 50.
						mDelta = handleActionMove(currDelta - mX + mInitialX, rInitialX, _rPanel);
						if (mDelta > 0) {
							handleActionMove(mX + mDelta - mInitialX, mInitialX, _mPanel);
						}
					}
				}
				return true;
			}
			return false;
		}
	};

	private AnimatorListenerAdapter _slideListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationStart(Animator animation) {
			RelativeLayout panel = (RelativeLayout) ((ObjectAnimator) animation).getTarget();
			// Only right-panel animations set the flag; middle-panel ones clear it.
			rMoving = panel.equals(_rPanel);
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// The current set is cleared only once it is no longer running, so a sequenced set
			// can still be cancelled while its later animations play.
			if (_panelAnimator != null && !_panelAnimator.isRunning()) {
				_panelAnimator = null;
			}
			// This also runs when an animation is cancelled, so rMoving is reset and the
			// background re-cropped at wherever the panel stopped.
			RelativeLayout panel = (RelativeLayout) ((ObjectAnimator) animation).getTarget();
			if (panel.equals(_rPanel)) {
				rMoving = false;
			}

			adjustBg();

			if (_listener != null) {
				_listener.onSlideEnd(panel);
			}
		}
	};

	/**
	 * Resizes the right background image to the strip right of both panels and crops matching
	 * slices of the shared bitmap, so the background appears continuous under the moving panels.
	 */
	final void adjustBg() {
		int mX = (int) _mPanel.getTranslationX();
		int rX = (int) _rPanel.getTranslationX();

		// adjust right bg to cover gap
		int rw = _rContent.getWidth() - (mX + rX);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _rBg.getLayoutParams();
		lp.width = rw;
		_rBg.setLayoutParams(lp);

		if (_bgBitmap != null) {
			_mBg.invalidate();
			_rBg.invalidate();
			// View positions are scaled into bitmap pixels; with scale 0.5 and mX 200 the middle
			// crop starts at bitmap column 100.
			_mBg.setImageBitmap(Bitmap.createBitmap(_bgBitmap, (int) (mX * scale), bgOffset, (int) (pWidth * scale), bgHeight));
			_rBg.setImageBitmap(Bitmap.createBitmap(_bgBitmap, (int) ((mX + rX) * scale), bgOffset, (int) (rw * scale), bgHeight));
		}
	}

	final void handleActionDown(MotionEvent event, View v) {
		int index = event.getActionIndex();
		// Only the first pointer of a gesture cancels the running animation and snapshots both
		// panel positions.
		if (_currPointerId < 0) {
			if (_panelAnimator != null) {
				_panelAnimator.cancel();
			}
			_currPointerId = event.getPointerId(index);
			downRawX = event.getRawX();
			downLocalX = event.getX(index);

			mInitialX = _mPanel.getTranslationX();
			rInitialX = _rPanel.getTranslationX();

			if (_listener != null) {
				_listener.onSlideStart(v);
			}
		} else {
			// another pointer
			int id = event.getPointerId(index);
			float localX = event.getX(index);

			// The lower id takes over and the old active pointer waits in the map. The raw
			// baseline shifts by the local offset: a down at local 100, raw 300 followed by a new
			// pointer at local 160 gives downRawX 360.
			if (id < _currPointerId) {
				_dragIds.put(_currPointerId, new float[] { downLocalX, downRawX });
				_currPointerId = id;
				downRawX += localX - downLocalX;
				downLocalX = localX;
			} else {
				// A higher id waits with its raw position estimated the same way, downRawX plus
				// its local offset.
				_dragIds.put(id, new float[] { localX, localX - downLocalX + downRawX });
			}
		}
	}

	/**
	 * Moves v to initialX + delta clamped to 0..pWidth and returns the part of delta the clamp cut
	 * off. With pWidth 500, initialX 450 and delta 100, v goes to 500 and 50 is returned; a move
	 * below 0 returns a negative rest.
	 */
	final float handleActionMove(float delta, float initialX, View v) {
		if (Math.abs(delta) > mTouchSlop) {
			dragging = true;
		}
		float mX = initialX + delta; // the translation we want
		if (mX < 0) {
			mX = 0; // lock it at the start line
		} else if (mX > pWidth) {
			mX = pWidth; // or at the open point
		}

		v.setTranslationX(mX);
		return delta - (mX - initialX);
	}

	final void handleActionUp(MotionEvent event, float initialX, View v) {
		float mX = v.getTranslationX();
		float delta = mX - initialX;
		// A gesture that began with the panel partly open always snaps to an edge, even after a
		// short move.
		boolean shallow = initialX > 0 && initialX < pWidth;

		float close;
		// Moves under 20dp from a fully open or closed start return the panel to where it was.
		if (Math.abs(delta) > 20 * pixelDensity || shallow) {
			if (delta > 0) {
				close = pWidth;
			} else {
				close = 0;
			}
		} else {
			close = initialX;
		}

		if (mX != close) {
			ObjectAnimator a = ObjectAnimator.ofFloat(v, "translationX", close);
			a.addListener(_slideListener);
			// Release speed in pixels per millisecond sets the duration. For 120 px over 200 ms, f
			// is 0.6 and 380 px remain, giving 633 ms, which is capped at 300. A zero delta makes
			// the quotient infinite, and the int cast saturates, so the cap applies.
			float f = Math.abs(delta) / (event.getEventTime() - event.getDownTime());
			int dur = (int) (Math.abs(close - mX) / f);
			a.setDuration(dur > SLIDE_DURATION ? SLIDE_DURATION : dur).setInterpolator(decel);
			_panelAnimator = new AnimatorSet();
			_panelAnimator.play(a);
			_panelAnimator.start();
		} else {
			adjustBg();
			if (_listener != null) {
				_listener.onSlideEnd(v);
			}
		}
		// Cleared here because only handleActionMove sets it again.
		dragging = false;
	}

	/**
	 * Closes whatever is open; with both open, the middle panel closes before the right one.
	 */
	@Override
	public void closeAll() {
		if (_panelAnimator != null) {
			_panelAnimator.cancel();
		}

		ObjectAnimator closeR = _rPanel.getTranslationX() > 0 ? _rClose : null;
		ObjectAnimator closeM = _mPanel.getTranslationX() > 0 ? _mClose : null;
		if (closeM != null || closeR != null) {
			_panelAnimator = new AnimatorSet();
			if (closeM != null && closeR != null) {
				closeM.setDuration(SHORT_SLIDE_DURATION).setInterpolator(accel);
				closeR.setDuration(SHORT_SLIDE_DURATION).setInterpolator(decel);
				_panelAnimator.play(closeR).after(closeM);
			} else {
				if (closeM != null) {
					closeM.setDuration(SLIDE_DURATION).setInterpolator(accelDecel);
					_panelAnimator.play(closeM);
				} else {
					// closeR != null
					closeR.setDuration(SLIDE_DURATION).setInterpolator(accelDecel);
					_panelAnimator.play(closeR);
				}
			}
			_panelAnimator.start();

		}
		// Dropping pointer tracking keeps a stale id from blocking the next gesture's down.
		_currPointerId = MotionEvent.INVALID_POINTER_ID;
		_dragIds.clear();
	}

	@Override
	public void destroy() {
		_listener = null;

		Drawable bgDrawable = _mBg.getDrawable();
		if (bgDrawable instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) bgDrawable).getBitmap();
			if (bm != null && bm != _bgBitmap)
				bm.recycle();
		}
		bgDrawable = _rBg.getDrawable();
		if (bgDrawable instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) bgDrawable).getBitmap();
			if (bm != null && bm != _bgBitmap)
				bm.recycle();
		}
		bgDrawable = _rContent.getBackground();
		if (bgDrawable instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) bgDrawable).getBitmap();
			if (bm != null && bm != _bgBitmap)
				bm.recycle();
		}
		_bgBitmap = null;
	}

	@Override
	public void init(Activity activity) {
		// Find these container elements for padding and offsets
		_lPanel = (RelativeLayout) activity.findViewById(R.id.panelLeft);
		_mPanel = (RelativeLayout) activity.findViewById(R.id.panelMiddle);
		_rPanel = (RelativeLayout) activity.findViewById(R.id.panelRight);
		_rContent = (RelativeLayout) activity.findViewById(R.id.panelContentRight);
		_mBg = (ImageView) activity.findViewById(R.id.panelTbg);
		_rBg = (ImageView) activity.findViewById(R.id.panelRbg);
		_mScreen = activity.findViewById(R.id.middleScreen);
		_rScreen = activity.findViewById(R.id.panelRightDarken);

		_res = activity.getResources();
		DisplayMetrics metrics = _res.getDisplayMetrics();
		pixelDensity = metrics.density;

		mTouchSlop = pixelDensity * 5; // 5dp

		// Panel width: half of the screen less 50dp
		pWidth = (int) ((((float) metrics.widthPixels) - (50 * pixelDensity)) / 2);

		bgHeight = metrics.heightPixels;

		// left panel
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _lPanel.getLayoutParams();
		lp.width = pWidth;
		_lPanel.setLayoutParams(lp);

		// middle panel
		View mShadow = activity.findViewById(R.id.panelShadow);
		shadowWidth = ((RelativeLayout.LayoutParams) mShadow.getLayoutParams()).width;
		lp = (RelativeLayout.LayoutParams) _mPanel.getLayoutParams();
		// The negative margin moves the middle panel left by the shadow's width.
		lp.leftMargin = -shadowWidth;
		_mPanel.setLayoutParams(lp);
		// Both panels start fully open at translation pWidth.
		_mPanel.setTranslationX(pWidth);

		RelativeLayout area = (RelativeLayout) activity.findViewById(R.id.panelMiddleTouchArea);
		lp = (RelativeLayout.LayoutParams) area.getLayoutParams();
		lp.width = pWidth;
		area.setLayoutParams(lp);

		// right panel
		_rPanel.setTranslationX(pWidth);

		// Setup animators
		_mOpen = ObjectAnimator.ofFloat(_mPanel, "translationX", pWidth).setDuration(500);
		_mOpen.addListener(_slideListener);
		_mClose = ObjectAnimator.ofFloat(_mPanel, "translationX", 0).setDuration(500);
		_mClose.addListener(_slideListener);

		_rOpen = ObjectAnimator.ofFloat(_rPanel, "translationX", pWidth).setDuration(500);
		_rOpen.addListener(_slideListener);
		_rClose = ObjectAnimator.ofFloat(_rPanel, "translationX", 0).setDuration(500);
		_rClose.addListener(_slideListener);

		// Setup listeners
		area.setOnTouchListener(_middlePanelTouchListener);
		_rContent.setOnTouchListener(_rightPanelTouchListener);
		ImageButton button = (ImageButton) activity.findViewById(R.id.btnM);
		button.setOnTouchListener(_middlePanelTouchListener);
		button = (ImageButton) activity.findViewById(R.id.btnR);
		button.setOnTouchListener(_rightPanelTouchListener);
	}

	@Override
	public boolean isFullOpen() {
		// Exact float comparison works because the clamps and animator end values set pWidth
		// exactly.
		return _rPanel.getTranslationX() == pWidth && _mPanel.getTranslationX() == pWidth;
	}

	@Override
	public void openAll() {
		if (_panelAnimator != null) {
			_panelAnimator.cancel();
		}

		// openL opens the right panel and openR the middle one; when both are needed, the right
		// panel opens first.
		ObjectAnimator openL = _rPanel.getTranslationX() < pWidth ? _rOpen : null;
		ObjectAnimator openR = _mPanel.getTranslationX() < pWidth ? _mOpen : null;
		if (openL != null || openR != null) {
			_panelAnimator = new AnimatorSet();
			if (openL != null && openR != null) {
				openL.setDuration(SHORT_SLIDE_DURATION).setInterpolator(accel);
				openR.setDuration(SHORT_SLIDE_DURATION).setInterpolator(decel);
				_panelAnimator.play(openR).after(openL);
			} else {
				if (openL != null) {
					openL.setDuration(SLIDE_DURATION).setInterpolator(accelDecel);
					_panelAnimator.play(openL);
				} else {
					// openR != null
					openR.setDuration(SLIDE_DURATION).setInterpolator(accelDecel);
					_panelAnimator.play(openR);
				}
			}
			_panelAnimator.start();
		}
		_currPointerId = MotionEvent.INVALID_POINTER_ID;
		_dragIds.clear();
	}

	@Override
	public void openStep() {
		if (_panelAnimator != null) {
			_panelAnimator.cancel();
		}

		ObjectAnimator open = null;
		if (_rPanel.getTranslationX() < pWidth) {
			open = _rOpen.setDuration(SLIDE_DURATION);
		} else if (_mPanel.getTranslationX() < pWidth) {
			open = _mOpen.setDuration(SLIDE_DURATION);
		}

		if (open != null) {
			open.setInterpolator(accelDecel);
			_panelAnimator = new AnimatorSet();
			_panelAnimator.play(open);
			_panelAnimator.start();
		}
		_currPointerId = MotionEvent.INVALID_POINTER_ID;
		_dragIds.clear();
	}

	@SuppressLint("NewApi")
	@Override
	public void setBackground(Bitmap bg) {
		_bgBitmap = bg;

		// Before layout, only the bitmap is stored and scale and offsets keep their old values for
		// adjustBg.
		if (_rContent.getHeight() > 0) { // only once the content has been laid out
			/*
			 * Scale down when the bitmap is narrower or shorter than the content.
			 */
			if (_bgBitmap.getWidth() < _rContent.getWidth()) {
				// Content 1000x600 with an 800x800 bitmap gives scale 0.8, a band 480 high and
				// offset (1000 - 600) / 2 * 0.8 = 160, centring the band.
				scale = ((float) _bgBitmap.getWidth()) / _rContent.getWidth();
			} else {
				scale = 1;
			}
			if (_bgBitmap.getHeight() < _rContent.getHeight() * scale) {
				scale = ((float) _bgBitmap.getHeight()) / _rContent.getHeight();
			}

			// crop a vertically centered band matching the content height
			bgHeight = (int) (_rContent.getHeight() * scale);
			bgOffset = (int) (((bg.getHeight() / scale) - _rContent.getHeight()) / 2 * scale);

			// setBackground exists only from Jelly Bean, so older versions use
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				_rContent.setBackgroundDrawable(new BitmapDrawable(_res, Bitmap.createBitmap(bg, 0, bgOffset, bg.getWidth(), bgHeight)));
			} else {
				_rContent.setBackground(new BitmapDrawable(_res, Bitmap.createBitmap(bg, 0, bgOffset, bg.getWidth(), bgHeight)));
			}

			adjustBg();
		}
	}

	@Override
	public void setBackgroundDarkness(float background) {
		// Both overlay views share one alpha, from 0 for transparent to 1 for opaque.
		_mScreen.setAlpha(background);
		_rScreen.setAlpha(background);
	}

	@Override
	public void setListener(OnSlideListener listener) {
		_listener = listener;
	}
}
