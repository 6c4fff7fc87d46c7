/*
 * Drives two sliding panels: a middle panel moved horizontally through translationX between 0 and
 * pWidth, and a right panel moved vertically through translationY between 0 and pHeight. init must
 * run first, because it looks up the views, sizes the layouts from the display metrics, starts
 * both panels at their open positions and builds the four open and close animators that the touch
 * listeners and openAll, closeAll and openStep use. Both touch listeners share one set of pointer
 * fields (_currPointerId, cX, cY, oX, oY, _dragIds, dragging), so a single pointer drives at a
 * time across both panels. When a slide ends, either _slideListener or handleActionUp resizes the
 * middle panel, recrops the background through adjustBg and notifies _listener.
 */
package com.garmerex.android.sqzctrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SPHPort implements SlidePanelHandler {

	protected static final String TAG = "SlidePanelHandler";
	/**
	 * Milliseconds for the four fixed open and close animators, and the upper bound for
	 * drag-release animations in handleActionUp.
	 */
	private static final int SLIDE_DURATION = 300;
	/**
	 * Distance in pixels a pointer must travel before the gesture counts as a drag; init sets it
	 * to 5 dp.
	 */
	private float mTouchSlop;
	private float pixelDensity;
	/**
	 * Ratio of background-bitmap pixels to _rContent pixels, used by adjustBg to turn panel
	 * translations into bitmap coordinates; it stays 1 until setBackground computes it.
	 */
	private float scale = 1;
	private Resources _res;
	private Bitmap _bgBitmap;
	private View _mScreen;
	private View _rScreen;
	private ImageView _mBg;
	private ImageView _rBg;
	/**
	 * Horizontal start and width, in bitmap pixels, of the strip cut from _bgBitmap.
	 */
	private int bgOffset = 0;
	private int bgWidth = 0;
	private RelativeLayout _lPanel;
	private RelativeLayout _rContent ;
	RelativeLayout _rPanel;
	RelativeLayout _mPanel;
	/**
	 * pHeight and pWidth are the open translations of the right and middle panels; 0 is closed for
	 * both.
	 */
	int pHeight;
	int pWidth;
	int shadowWidth;

	private AnimatorSet _panelAnimator = null;
	/**
	 * -1 means no pointer is driving a drag.
	 */
	int _currPointerId = -1;
	/**
	 * cX and cY are raw screen coordinates at the driving pointer's down; oX and oY are the same
	 * point in view-local coordinates.
	 */
	float cX, cY, oX, oY;
	boolean dragging = false;
	private TimeInterpolator decel = new DecelerateInterpolator();
	// Waiting pointers: id -> { oX, cX, oY, cY }
	ConcurrentSkipListMap<Integer, float[]> _dragIds = new ConcurrentSkipListMap<Integer, float[]>();
	/**
	 * Panel translations captured at the first down, so moves are applied relative to where the
	 * panel was rather than accumulated.
	 */
	float currDelta, mInitialX, rInitialY;
	ObjectAnimator _mOpen, _mClose, _rOpen, _rClose;

	SlidePanelHandler.OnSlideListener _listener;
	
	
	
	private View.OnTouchListener _middlePanelTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int pId = event.getPointerId(event.getActionIndex());
			switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				handleActionDown(event,_mPanel);
				// Consuming the event keeps later events of the gesture coming; for the
				// ImageButton, returning false lets the button run its own touch handling too.
				if (! (v instanceof ImageButton))
					return true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (_currPointerId==pId) {
					// Raw coordinates are used because the panel moves under the finger, which
					// would shift view-local coordinates.
					currDelta = event.getRawX() - cX;
					_mPanel.setTranslationX(handleActionMove(currDelta, mInitialX, 0, pWidth));
				}
				return true;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (_currPointerId==pId) {
					// If other pointers are still down, the lowest waiting id (the map is sorted)
					// takes over with its stored coordinates and the panel is left where it is,
					// not settled.
					if (!_dragIds.isEmpty()) {
						Map.Entry<Integer, float[]> nextId = _dragIds.firstEntry();
						float[] coo = nextId.getValue();
						oX = coo[0];
						cX = coo[1];
						oY = coo[2];
						cY = coo[3];
						_currPointerId = nextId.getKey();
						_dragIds.remove(_currPointerId);
						return true;	
					}
					if (dragging) {
						handleActionUp(event, mInitialX, 0, pWidth, _mPanel.getTranslationX(), "translationX", _mPanel);
					} else {
						if (v instanceof ImageButton) {
							_mOpen.cancel();
							_mClose.cancel();
							if (_mPanel.getTranslationX() < pWidth/2)
								_mOpen.start();
							else
								_mClose.start();						
						}
					}
					_currPointerId = -1;
				}  else {
					// A lifted pointer that was only waiting is dropped from the queue.
					_dragIds.remove(pId);
				}
				if (! (v instanceof ImageButton))
					return true;
				break;
			}
			return false;
		}
	};

	/**
	 * Mirrors the middle listener on the Y axis for _rPanel, sharing the same pointer fields.
	 */
	private View.OnTouchListener _rightPanelTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int pId = event.getPointerId(event.getActionIndex());
			switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				handleActionDown(event,_rPanel);
				if (! (v instanceof ImageButton))
					return true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (_currPointerId==pId) {
					currDelta = event.getRawY() - cY;
					_rPanel.setTranslationY(handleActionMove(currDelta, rInitialY, 0, pHeight));
				}
				return true;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (_currPointerId==pId) {
					if (!_dragIds.isEmpty()) {
						Map.Entry<Integer, float[]> nextId = _dragIds.firstEntry();
						float[] coo = nextId.getValue();
						oX = coo[0];
						cX = coo[1];
						oY = coo[2];
						cY = coo[3];
						_currPointerId = nextId.getKey();
						_dragIds.remove(_currPointerId);
						return true;	
					}
					if (dragging) {
						handleActionUp(event, rInitialY, 0, pHeight, _rPanel.getTranslationY(), "translationY", _rPanel);
					} else {
						if (v instanceof ImageButton) {
							_rOpen.cancel();
							_rClose.cancel();
							if (_rPanel.getTranslationY() < pHeight/2)
								_rOpen.start();
							else
								_rClose.start();
						}
					}
					_currPointerId = -1;
				} else {
					_dragIds.remove(pId);
				}
				if (! (v instanceof ImageButton))
					return true;
				break;
			}
			return false;
		}
	};

	/**
	 * Returns from + delta clamped to [min, max] and marks the gesture as a drag once |delta|
	 * exceeds mTouchSlop; dragging stays true until handleActionUp clears it. Example: from 540,
	 * delta -100, max 540 gives 440; delta +50 gives 590, clamped to 540.
	 */
	final float handleActionMove(float delta, float from, float min, float max) {
		float newTransition;
		if (Math.abs(delta)>mTouchSlop) {
			dragging = true;
		}
		newTransition = from + delta;
		if (	(newTransition > max) ||
				(newTransition < min)) {
			newTransition = (newTransition > max) ? max : min;
		}
		return newTransition;
	}

	/**
	 * Attached to the four fixed animators and to each release animator, so every animated slide
	 * ends here.
	 */
	private AnimatorListenerAdapter _slideListener = new AnimatorListenerAdapter() {

		@Override
		public void onAnimationEnd(Animator animation) {
			RelativeLayout panel = (RelativeLayout) ((ObjectAnimator) animation).getTarget();
			if (panel == _mPanel) {
				RelativeLayout.LayoutParams params = 
						(RelativeLayout.LayoutParams) panel.getLayoutParams();
				// Keeps the right edge at 2*pWidth: with the -shadowWidth left margin, left edge
				// plus width is 2*pWidth whatever the translation; e.g. pWidth 540 and translation
				// 0 give width 1080 + shadowWidth.
				params.width = (int) (2*pWidth-panel.getTranslationX())+shadowWidth;
				panel.setLayoutParams(params);
				panel.requestLayout();
			}
			adjustBg();
			if (_listener != null) 
				_listener.onSlideEnd(panel);
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
	};

	/**
	 * Crops the background so each panel shows the part of the image under its current position;
	 * without a bitmap only _rBg's height is updated.
	 */
	final void adjustBg() {

		int horizPosition = (int)(scale*_mPanel.getTranslationX());
		int horizDimension = bgWidth - horizPosition;
		int vertPosition = (int)(scale*_rPanel.getTranslationY());
		// Height of the part of _rContent below the right panel, in view pixels; it is scaled only
		// when cutting the bitmap.
		int vertDimension = (int) (_rContent.getHeight() - _rPanel.getTranslationY());
		RelativeLayout.LayoutParams params = 
				(RelativeLayout.LayoutParams) _rBg.getLayoutParams();
		params.height = vertDimension;
		_rBg.setLayoutParams(params);

		if (_bgBitmap != null) {
			_mBg.invalidate();
			_rBg.invalidate();
			
			// Example: scale 0.5, translation 540 and bgWidth 540 cut a strip starting 270 past
			// bgOffset and 270 wide.
			_mBg.setImageBitmap(Bitmap.createBitmap(_bgBitmap, 
					bgOffset+horizPosition, 0, 
					horizDimension, (int) (scale*_mPanel.getHeight())));
			_rBg.setImageBitmap(Bitmap.createBitmap(_bgBitmap, 
					bgOffset, vertPosition, 
					bgWidth, (int) (scale*vertDimension)));
		}
	}

	/**
	 * The first pointer stops any running animation so the panel stays where the finger caught it,
	 * then records the start positions; later pointers are queued.
	 */
	final void handleActionDown(MotionEvent event, View panel) {
		int actionIndex = event.getActionIndex();
		if (_currPointerId < 0) {
			if (_panelAnimator != null)
				_panelAnimator.cancel();
			_mOpen.cancel();
			_mClose.cancel();
			_rOpen.cancel();
			_rClose.cancel();
			_currPointerId = event.getPointerId(actionIndex);
			cX = event.getRawX();
			cY = event.getRawY();
			oX = event.getX(actionIndex);
			oY = event.getY(actionIndex);
			mInitialX = _mPanel.getTranslationX();
			rInitialY = _rPanel.getTranslationY();
			if (_listener != null)
				_listener.onSlideStart(panel);
		} else {
			int pId = event.getPointerId(actionIndex);
			float nX = event.getX(event.getActionIndex());
			float nY = event.getY(event.getActionIndex());
			// The lowest pointer id drives the drag; others wait in _dragIds
			if (pId < _currPointerId) {
				// The current driver is parked and the lower id takes over; its raw start is the
				// old one shifted by the local offset, e.g. oX 100, cX 300, nX 160 gives cX 360.
				_dragIds.put(_currPointerId, new float[] { oX, cX, oY, cY });
				_currPointerId = pId;
				cX = cX+(nX-oX);
				cY = cY+(nY-oY);
				oX = nX;
				oY = nY;
			} else {
				// A higher id waits with a raw start derived the same way, so it can resume the
				// drag without a jump.
				_dragIds.put(pId, new float[] { nX, cX+(nX-oX), 
						nY, cY+(nY-oY) } );
			}			
		}
	}

	/**
	 * Picks hurdle or maxPos as the target. A move over 20 dp, or a drag that began part-open
	 * (strictly between the two), snaps in the direction of delta, with delta 0 going to hurdle;
	 * otherwise the panel returns to originalPos. With density 2, delta -50 exceeds 40 and targets
	 * hurdle.
	 */
	final void handleActionUp(MotionEvent event, float originalPos, 
			float hurdle, float maxPos, float currPos, String orientation, View panel) {
		float targetPosition;
		float delta = currPos - originalPos;
		boolean goUp = (	(originalPos > hurdle) && 
				(originalPos < maxPos)
				);
		targetPosition = originalPos;
		if ((Math.abs(delta)>20*pixelDensity) || goUp) {
			targetPosition = (delta > 0) ? maxPos : hurdle;
		} 
		if (!(currPos == targetPosition)) {
			ObjectAnimator animation = ObjectAnimator.ofFloat(panel, orientation, new float[] { targetPosition } );
			animation.addListener(_slideListener);
			// Average speed over the gesture in pixels per ms. Example: delta -200 over 400 ms is
			// 0.5 px/ms; 340 px left gives 680, capped at 300. Delta 0 divides to infinity, which
			// casts to a huge int and is capped.
			float velocity = Math.abs(delta) / (event.getEventTime() - event.getDownTime());
			int duration = (int)(Math.abs(targetPosition-currPos)/velocity);
			if (duration > SLIDE_DURATION)
				duration = SLIDE_DURATION;
			animation.setDuration(duration).setInterpolator(decel);
			// Kept so the next handleActionDown can cancel it.
			_panelAnimator = new AnimatorSet();
			_panelAnimator.play(animation);
			_panelAnimator.start();
		} else {
			// Already at target, so no animation ends; the end-of-slide work runs here directly.
			if (panel == _mPanel) {
				RelativeLayout.LayoutParams params = 
						(RelativeLayout.LayoutParams) panel.getLayoutParams();
				params.width = (int) (2*pWidth-panel.getTranslationX())+shadowWidth;
				panel.setLayoutParams(params);
				panel.requestLayout();
			}
			adjustBg();
			if (_listener != null) 
				_listener.onSlideEnd(panel);
		}
		dragging = false;
	}

	/**
	 * Starts close animators only for panels not already closed, and abandons any gesture in
	 * progress by clearing the pointer state.
	 */
	@Override
	public void closeAll() {
		if (_rPanel.getTranslationY()>0)
			_rClose.start();
		if (_mPanel.getTranslationX()>0)
			_mClose.start();		
		_currPointerId = -1;
		_dragIds.clear();			
	}

	/**
	 * Recycles the bitmaps cropped from the background for _mBg, _rBg and _rContent, skipping any
	 * that is _bgBitmap itself.
	 */
	@Override
	public void destroy() {
		_listener = null;
		Drawable mBgDraw = _mBg.getDrawable();
		if (mBgDraw instanceof BitmapDrawable) {
			Bitmap mBitmap = ((BitmapDrawable) mBgDraw).getBitmap();
			if (mBitmap!=null && mBitmap != _bgBitmap)
				mBitmap.recycle();
		}
		Drawable rBgDraw = _rBg.getDrawable();
		if (rBgDraw instanceof BitmapDrawable) {
			Bitmap rBitmap = ((BitmapDrawable) rBgDraw).getBitmap();
			if (rBitmap!=null && rBitmap != _bgBitmap)
				rBitmap.recycle();
		}
		Drawable bgDraw = _rContent.getBackground();
		if (bgDraw instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable) bgDraw).getBitmap();
			if (bmp!=null && bmp != _bgBitmap)
				bmp.recycle();
		}
		_bgBitmap = null;
	}

	@Override
	public void init(Activity activity) {
		_lPanel = (RelativeLayout) activity.findViewById(	
				R.id.mainLayout);
		_mPanel = (RelativeLayout) activity.findViewById(	
				R.id.midLayout);
		_rPanel = (RelativeLayout) activity.findViewById(	
				R.id.rightLayout);
		_rContent = (RelativeLayout) activity.findViewById(	
				R.id.imagePanel);
		_mBg = (ImageView) activity.findViewById(	
				R.id.midBG);
		_rBg = (ImageView) activity.findViewById(
				R.id.rightImage);
		_mScreen =  activity.findViewById(
				R.id.midpanelScreen);
		_rScreen =  activity.findViewById(
				R.id.rightpanelScreen);
		_res = activity.getResources();
		
		// Density converts dp to pixels for touch slop, the 20 dp release threshold and layout
		// sizes.
		pixelDensity = _res.getDisplayMetrics().density;
		mTouchSlop = 5*pixelDensity;
		float mButtonWidth = 96 - 21*pixelDensity;
		DisplayMetrics dm = _res.getDisplayMetrics();
		float mRemainingWidth = dm.widthPixels/2 + mButtonWidth;
		pWidth = dm.widthPixels/2;
		// Example: 1080x1920 at density 3 gives mButtonWidth 33, mRemainingWidth 573 and pHeight
		// 1347.
		pHeight =  (int)(dm.heightPixels - mRemainingWidth);
		bgWidth = 2*pWidth;
		
		int mainLayoutWidth = pWidth;
		int mainLayoutHeight = 
				(int) (pHeight + pixelDensity * 48);		
		RelativeLayout.LayoutParams mainParams = 
				(RelativeLayout.LayoutParams) _lPanel.getLayoutParams();
		mainParams.width = mainLayoutWidth;
		mainParams.height =  mainLayoutHeight;
		_lPanel.setLayoutParams(mainParams);
		
		View lShadow = activity.findViewById(	
				R.id.mainShadow);
		// The middle and right panels are widened by the shadow and pulled back by a negative
		// margin of the same size.
		shadowWidth = ((RelativeLayout.LayoutParams)lShadow.getLayoutParams()).width;
		RelativeLayout.LayoutParams mParams = 
				(RelativeLayout.LayoutParams) _mPanel.getLayoutParams();
		mParams.leftMargin = -shadowWidth;
		mParams.height = mainLayoutHeight;
		mParams.width = mainLayoutWidth+shadowWidth;
		_mPanel.setLayoutParams(mParams);
		_mPanel.setTranslationX(pWidth);
		RelativeLayout.LayoutParams rParams = 
				(RelativeLayout.LayoutParams) _rPanel.getLayoutParams();
		rParams.topMargin = -shadowWidth;
		rParams.height = (dm.heightPixels + shadowWidth);
		_rPanel.setLayoutParams(rParams);
		_rPanel.setTranslationY(pHeight);

		// Built once with fixed targets and reused by button taps and openAll, closeAll and
		// openStep.
		_mOpen = ObjectAnimator.ofFloat(_mPanel, "translationX", 
				new float[] { pWidth } ).setDuration(SLIDE_DURATION);
		_mOpen.addListener(_slideListener);
		_mClose = ObjectAnimator.ofFloat(_mPanel, "translationX", 
				new float[] { 0 } ).setDuration(SLIDE_DURATION);
		_mClose.addListener(_slideListener);
		_rOpen = ObjectAnimator.ofFloat(_rPanel, "translationY", 
				new float[] { pHeight } ).setDuration(SLIDE_DURATION);
		_rOpen.addListener(_slideListener);
		_rClose = ObjectAnimator.ofFloat(_rPanel, "translationY", 
				new float[] { 0 } ).setDuration(SLIDE_DURATION);
		_rClose.addListener(_slideListener);

		// The panel area and its button share one listener: a drag anywhere moves the panel, a tap
		// on the button toggles it.
		RelativeLayout middlePanelLayout = (RelativeLayout) activity.findViewById(	
				R.id.imageListPanel);
		middlePanelLayout.setOnTouchListener(_middlePanelTouchListener);

		_rContent.setOnTouchListener(_rightPanelTouchListener);
		
		((ImageButton) activity.findViewById(
				R.id.imageListButton)).setOnTouchListener(_middlePanelTouchListener);
		((ImageButton) activity.findViewById(
				R.id.rightImagePanel)).setOnTouchListener(_rightPanelTouchListener);
	}

	@Override
	public boolean isFullOpen() {
		// Exact float equality holds because clamping and the animators end on pWidth and pHeight
		// exactly.
		return ( (_rPanel.getTranslationY() == pHeight) &&
				(_mPanel.getTranslationX() == pWidth ) );		
	}

	@Override
	public void openAll() {
		if (_rPanel.getTranslationY()<pHeight)
			_rOpen.start();
		if (_mPanel.getTranslationX()<pWidth)
			_mOpen.start();
		_currPointerId = -1;
		_dragIds.clear();			
	}

	/**
	 * Opens the right panel first; only once it is fully open does a call open the middle panel.
	 */
	@Override
	public void openStep() {
		if (_rPanel.getTranslationY()<pHeight)
			_rOpen.start();
		else if (_mPanel.getTranslationX()<pWidth)
			_mOpen.start();
		_currPointerId = -1;
		_dragIds.clear();			
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setBackground(Bitmap bitmap) {
		_bgBitmap = bitmap;
		// Before _rContent is laid out, the bitmap is only stored. scale is below 1 only when the
		// bitmap is shorter or narrower than _rContent, and is 1 otherwise.
		if (_rContent.getWidth()>0) {
			if (_bgBitmap.getHeight() < _rContent.getHeight())
				scale = (float)_bgBitmap.getHeight()/(float)_rContent.getHeight();
			else
				scale = 1;
			if (_bgBitmap.getWidth() < _rContent.getWidth()*scale)
				scale = (float)_bgBitmap.getWidth()/(float)_rContent.getWidth();
			// Centers the strip: for a 2000x1000 bitmap and 1080x1800 _rContent, scale is 0.556,
			// bgOffset 700 and bgWidth 600, so 700 + 600 + 700 = 2000.
			bgOffset = (int) (((float) (bitmap.getWidth()/scale)-_rContent.getWidth())/2 * scale);
			bgWidth = (int) (_rContent.getWidth()*scale);
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT<16)
				_rContent.setBackgroundDrawable(new BitmapDrawable(_res, 
						Bitmap.createBitmap(bitmap, bgOffset, 0, 
								bgWidth, bitmap.getHeight())));
			else
				_rContent.setBackground(new BitmapDrawable(_res, 
						Bitmap.createBitmap(bitmap, bgOffset, 0, 
								bgWidth, bitmap.getHeight())));
			adjustBg();
		}
	}
	
	@Override
	public void setBackgroundDarkness(float level) {
		// Alpha of the screens over the middle and right panels.
		_mScreen.setAlpha((float) (level));
		_rScreen.setAlpha((float) (level));
	}
	
	@Override
	public void setListener(SlidePanelHandler.OnSlideListener listener) {
		_listener=listener;
	}
}
