/*
 * Full-screen image viewer that takes a title and an image list as fragment arguments and pages
 * through the images with ImagePagerAdapter. A caption box above the pager shows the current
 * page's caption. Taps on an image arrive as ON_CLICK broadcasts, which toggle the caption and
 * broadcast TOGGLE_CONTROLS. onCreate reads the arguments, onCreateView builds the views,
 * onActivityCreated attaches the adapter, and onResume and onPause register and unregister the tap
 * receiver. onStop asks for the controls to be shown again.
 */
package com.garmerex.android.sqzctrl;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ImageViewerFragment extends Fragment implements OnPageChangeListener {
	private ViewPager _viewPager;
	private ImagePagerAdapter _adapter;
	private ArrayList _imageList;
	private String _title;
	private TextView _captionBox;
	LocalBroadcastManager _lbm = null;
	/**
	 * Flipped by each tap and kept in saved state, so the hidden or shown choice survives
	 * recreation.
	 */
	boolean _captionVisible = true;
	
	//receiver for image click events
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equals(ImagePagerAdapter.ON_CLICK)) {
				_captionVisible = !_captionVisible;
				// The broadcast lets other screens hide or show their controls in step with the
				// caption.
				_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TOGGLE_CONTROLS"));
				setCaptionVisibility(_captionVisible, false);
			}
		}
	};
	
	public static ImageViewerFragment newInstance(String title, ArrayList imageList) {
		ImageViewerFragment f = new ImageViewerFragment();

		Bundle args = new Bundle();
		args.putString("title", title);
		// The list is put in the Bundle as Serializable and read back in onCreate, which also
		// happens after the fragment is recreated.
		args.putSerializable("imageList", imageList);
		f.setArguments(args);
		
		return f;
	}
	
	/**
	 * Showing only acts when the caption has text, so an empty caption stays at alpha 0. With
	 * immediate the alpha is set at once, as in onStart; otherwise it is animated, as for taps.
	 */
	final void setCaptionVisibility(boolean visible, boolean immediate) {
		if(visible) {
			CharSequence text = _captionBox.getText();
			
			if((null != text) && text.length() > 0) {
				if(immediate) _captionBox.setAlpha(1.0f);
				else _captionBox.animate().alpha(1.0f);
			}
		} else {
			if(immediate) _captionBox.setAlpha(0.0f);
			else _captionBox.animate().alpha(0.0f);
		}
	}
	
	public ImageViewerFragment() {
	}

	public ArrayList getImageList() {
		return _imageList;
	}
	
	public String getTitle() {
		return _title;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so _viewPager already exists when the adapter is set.
		_adapter = new ImagePagerAdapter(getActivity(), _imageList);
		_viewPager.setAdapter(_adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		_title = args.getString("title");
		_imageList = (ArrayList)args.getSerializable("imageList");
		_lbm = LocalBroadcastManager.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_viewer, container, false);
		_captionBox = (TextView)v.findViewById(R.id.caption);
		_viewPager = (ViewPager)v.findViewById(R.id.viewPager);
		_viewPager.setOnPageChangeListener(this);
		
		// The restored flag is applied in onStart without animation.
		if(null != savedInstanceState)
			_captionVisible = savedInstanceState.getBoolean("captionVisible", true);
		
		return v;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		ImagePagerAdapter adapter = (ImagePagerAdapter)_viewPager.getAdapter();
		String caption = adapter.getCaption(position);
		if(null == caption) caption = "";
		
		// An empty caption always hides the box. A non-empty one is shown only while the caption
		// is visible; otherwise the alpha is left at 0 from the last toggle.
		if(caption.isEmpty()) _captionBox.setAlpha(0.0f);
		else if(_captionVisible) _captionBox.setAlpha(1.0f);
		
		_captionBox.setText(caption);
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so taps are handled only while the fragment is
		// resumed.
		_lbm.unregisterReceiver(eventReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title and the disabled header menu are announced on every resume, so they are
		// restored when returning to this screen.
		_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TITLE_CHANGE").putExtra("title", _title));
		_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ENABLE_HEADER_MENU").putExtra("hasHeaderMenu", false));
		_lbm.registerReceiver(eventReceiver, new IntentFilter(ImagePagerAdapter.ON_CLICK));
		// Brings the caption in line with the current page after setup or a return, since the
		// pager listener only reports page changes.
		onPageSelected(_viewPager.getCurrentItem());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("captionVisible", _captionVisible);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		setCaptionVisibility(_captionVisible, true);
	}

	@Override
	public void onStop() {
		// visible=true makes sure controls hidden by a tap come back once the viewer is no longer
		// shown.
		_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TOGGLE_CONTROLS").putExtra("visible", true));
		super.onStop();
	}
	
}
