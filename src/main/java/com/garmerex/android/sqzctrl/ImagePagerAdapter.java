/*
 * Shows a list of images as swipeable pages. Each list item is a map read for "url" and "caption".
 * Page views removed by destroyItem go into a queue, and instantiateItem reuses them before
 * inflating new ones. Each view's ViewHolder receives the image loader's callbacks, shows a
 * spinner only for slow loads and drops results for an image the view no longer shows. A tap on
 * any image sends ON_CLICK through LocalBroadcastManager.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ImagePagerAdapter extends PagerAdapter {
	/**
	 * Action of the intent sent through LocalBroadcastManager whenever an image is tapped.
	 */
	public static final String ON_CLICK = "com.garmerex.android.sqzctrl.ImagePagerAdapter.ON_CLICK";
	/**
	 * Each element is cast to HashMap; getCount, getCaption and instantiateItem all index into
	 * this list.
	 */
	private ArrayList _images;
	private LayoutInflater _inflater;
	/**
	 * Holds detached page views for reuse, so a pager that swipes back and forth inflates only a
	 * few layouts.
	 */
	private ConcurrentLinkedQueue _viewQueue = new ConcurrentLinkedQueue();
	Context _context;

	public ImagePagerAdapter(Context context, ArrayList images) {
		_images = images;
		_context = context;
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Releases the list, context and inflater; getCount and instantiateItem dereference these, so
	 * the adapter must not be used after this call.
	 */
	public void destroy() {
		_viewQueue.clear();
		_images = null;
		_context = null;
		_inflater = null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View)object;
		container.removeView(v);
		// Resetting the holder keeps a recycled view from flashing the old image or spinner, and
		// the null uri makes a late load of the old image fail the check in onLoadingComplete.
		ViewHolder h = (ViewHolder)v.getTag();
		h.uri = null;
		h.img.setImageDrawable(null);
		h.spinner.setVisibility(View.GONE);
		_viewQueue.add(v);
	}
	
	public String getCaption(int position) {
		HashMap item = (HashMap)_images.get(position);
		// A null entry yields a null caption, which the fragment shows as empty.
		if(null == item) return null;
		return (String)item.get("caption");
	}
	
	@Override
	public int getCount() {
		return _images.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// poll returns null when the queue is empty, and only then is a new view inflated and
		// wired up.
		View v = (View)_viewQueue.poll();
		ViewHolder h;
		
		if(null == v) {
			v = _inflater.inflate(R.layout.image_viewer_item, container, false);
			h = new ViewHolder();
			h.img = (ImageView)v.findViewById(R.id.img);
			h.spinner = v.findViewById(R.id.spinner);
			h.img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(_context);
					lbm.sendBroadcast(new Intent(ON_CLICK));
				}
			});
			v.setTag(h);
		} else h = (ViewHolder)v.getTag();
		
		// uri is set before loadImage so the completion callback can compare against the image
		// this view now wants.
		h.uri = (String)((HashMap)_images.get(position)).get("url");
		SqueezeControl.imageLoader.loadImage(h.uri, SqueezeControl.largeArtImageSize, SqueezeControl.artworkIconOptions, h);
		container.addView(v);
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Each holder is both the view cache and the load listener for one page view, so callbacks
	 * touch only that view's image and spinner.
	 */
	public class ViewHolder implements ImageLoadingListener {
		ImageView img;
		View spinner;
		String uri;

		private Runnable _showSpinner;
		private Runnable _hideSpinner;
		
		public ViewHolder() {
			_showSpinner = new Runnable() {
				@Override
				public void run() {
					spinner.setVisibility(View.VISIBLE);
				}
			};
			
			_hideSpinner = new Runnable() {
				@Override
				public void run() {
					spinner.setVisibility(View.GONE);
				}
			};
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			// Posting the hide through the spinner runs it on the UI thread, after any show that
			// was already posted.
			spinner.removeCallbacks(_showSpinner);
			spinner.post(_hideSpinner);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A load for an image this view no longer shows is ignored.
			if(null == imageUri ? null != uri : !imageUri.equals(uri)) return;
			spinner.removeCallbacks(_showSpinner);
			spinner.post(_hideSpinner);
			img.setImageBitmap(loadedImage);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			spinner.removeCallbacks(_showSpinner);
			spinner.post(_hideSpinner);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			// Any pending show is removed first, so only one is ever queued per view. If the load
			// ends at 200 ms, the completion callback cancels the show before it runs and no
			// spinner appears.
			spinner.removeCallbacks(_showSpinner);
			spinner.postDelayed(_showSpinner, 500);
		}

	}

}
