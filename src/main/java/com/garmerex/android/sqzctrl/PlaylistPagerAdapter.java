/*
 * Pager adapter that shows one playlist track per page and fetches track data lazily in pages of
 * _pageSize tracks. On each instantiateItem, it works out which pages lie within _lookAhead of the
 * current page in the scroll direction, queues them, and runs acquirePage on a shared thread pool,
 * which passes each page request to PlaylistManager. Page views are recycled through _viewQueue
 * and filled from the track map, and a tap rebroadcasts ON_CLICK locally with the track index.
 * jumpToIndex, reload and reset move the fetch window. notifyDataSetChanged clears _itemList so
 * every page reports POSITION_NONE and is rebuilt.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlaylistPagerAdapter extends PagerAdapter {
	public static final String ON_CLICK = "com.garmerex.android.sqzctrl.PlaylistPagerAdapter.ON_CLICK";
	private static final String TAG = "PlaylistPagerAdapter";
	/**
	 * Shared by every instance; acquirePage is submitted once per instantiateItem that is not
	 * suppressed by a jump.
	 */
	private static final ExecutorService _cachedThreadPool = Executors.newCachedThreadPool();
	private static BitmapDrawable _noCover = null;
	private int _prevPosition = 0;
	/**
	 * The next page to queue in each direction. -1 and 0 mean nothing has been queued yet, so the
	 * first forward pass starts at page 0.
	 */
	private long _revPage = -1, _fwdPage = 0, _currPage = 0;
	int _pageSize = 20;
	private int _lookAhead = 1;
	private int _jumpIndex = 0;
	private boolean _isJumping = false;
	private boolean _isReloading = false;
	/**
	 * Holds page numbers as Doubles. Forward pages are whole numbers, and reverse pages carry a .1
	 * fraction.
	 */
	ConcurrentLinkedQueue _queue = new ConcurrentLinkedQueue();
	private ConcurrentLinkedQueue _viewQueue = new ConcurrentLinkedQueue();
	/**
	 * Positions instantiated since the last notifyDataSetChanged, stored as both key and value;
	 * getItemPosition searches the values.
	 */
	private SparseIntArray _itemList = new SparseIntArray();
	private View.OnTouchListener _touchListener;
	private LayoutInflater _inflater;
	Context _context;
	int id = 1;

	private Runnable acquirePage = new Runnable() {
		@Override
		public void run() {
			// Drains the whole queue, so each run also handles pages added by instantiate calls
			// made since the previous run.
			Double val = (Double) _queue.poll();
			while (val != null) {
				long page = val.longValue();
				// Reverse pages are queued with a fractional part
				boolean reverse = val - (double) page > 0;
				PlaylistManager.onAcquirePage(page, _pageSize, reverse);
				val = (Double) _queue.poll();
			}
		}
	};

	public PlaylistPagerAdapter(Context context, View.OnTouchListener listener) {
		_touchListener = listener;
		_context = context;
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(_noCover == null) {
			_noCover = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage));
			// Converts 310 to pixels with rounding; at a density of 2.0, 620.5 truncates to 620.
			int artSize = (int) (310 * SqueezeControl.pixelDensity + 0.5f);
			_noCover.setBounds(new Rect(0, 0, artSize, artSize));
		}
	}

	/**
	 * Drops recycled views, tracked positions and pending page requests. It then calls the
	 * superclass notify directly, bypassing the overridden version and its lock.
	 */
	public void destroy() {
		_viewQueue.clear();
		_itemList.clear();
		_queue.clear();

		super.notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View)object;
		container.removeView(view);
		ViewHolder holder = (ViewHolder)view.getTag();
		// Resets the background because the current-track page gets the selected background, and
		// the view may be reused for another track.
		view.setBackgroundResource(R.drawable.transparent_black);
		holder.titleView.setText("");
		holder.artistView.setText("");
		holder.albumView.setText("");
		holder.albumView.setSelected(false);
		holder.durationView.setText("");
		holder.coverArtView.setImageResource(android.R.color.transparent);
		_viewQueue.add(view);
	}
	@Override
	public int getCount() { 
		return PlaylistManager.getCount();
	}
	@Override
	public int getItemPosition(Object object) {
		View view = (View) object;
		ViewHolder holder = (ViewHolder)view.getTag();
		// Check if we need to destroyItem() existing object.
		// -2: position none, -1: position unchanged
		return (_itemList.indexOfValue(holder.index) < 0) ? -2 : -1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		long page;
		Map<String,Object> item = (Map<String,Object>) PlaylistManager.getTrack(position);
		// While a jump is in progress, positions the pager passes through neither fetch pages nor
		// enter _itemList until the jump target itself is reached.
		if (position == _jumpIndex)
			_isJumping = false;
		if(!_isJumping) {
			_itemList.put(position, position);
			int scrollDir = position - _prevPosition;
			if (_isReloading) {
				_isReloading = false;
				scrollDir = 0;
			}				
			_prevPosition = position;
			// With _pageSize 20, position 45 and _lookAhead 1, currPage is 2, _maxPage is 4 and
			// _minPage is 0. Scrolling forward from _fwdPage 3 queues only 3.0 and leaves _fwdPage
			// at 4. Scrolling back from _revPage 1 queues 1.1 and leaves _revPage at 0.
			_currPage = position/_pageSize;
			long _maxPage = _currPage + _lookAhead + 1;
			long _minPage = _currPage - _lookAhead - 1;
			if (scrollDir > 0) {
				// Forward scrolling: queue forward pages only.
				_revPage = _minPage;
				for(page = _fwdPage; page < _maxPage; page++)
					_queue.add(page + 0.0);
				_fwdPage = page;
			}
			else if (scrollDir < 0) {
				// Reverse scrolling: queue reverse pages only.
				_fwdPage = _maxPage;
				for(page = _revPage; page > _minPage; page--)
					_queue.add(page + 0.1);
				_revPage = page;
			}
			else {
				// Neither scrolling: Creating forward pages first.
				for(page = _fwdPage; page < _maxPage; page++)
					_queue.add(page + 0.0);
				_fwdPage = page;
				for(page = _revPage; page > _minPage; page--)
					_queue.add(page + 0.1);
				_revPage = page;
			}
			// The runnable drains everything queued so far, even if an earlier run is still
			// working.
			_cachedThreadPool.submit(acquirePage);
		}
		// A view recycled by destroyItem is reused before a new one is inflated.
		View view = (View) _viewQueue.poll();
		final ViewHolder holder;
		if(view == null) {
			view = _inflater.inflate(R.layout.pager_item, container, false);
			// Each newly inflated view gets the next id from this adapter's counter, starting at
			// 1.
			view.setId(id++);
			holder = new ViewHolder();
			holder.titleView = (TextView)view.findViewById(R.id.title);
			holder.artistView = (TextView)view.findViewById(R.id.artist);
			holder.albumView = (TextView)view.findViewById(R.id.album);
			holder.durationView = (TextView)view.findViewById(R.id.duration);
			holder.coverArtView = (ImageView)view.findViewById(R.id.coverArt);
			view.setOnTouchListener(_touchListener);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ON_CLICK);
					ViewHolder holder = (ViewHolder)view.getTag();
					// The index is read from the tag at click time, so a recycled view reports the
					// position it currently shows.
					intent.putExtra("index", holder.index);
					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				}
			});
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		container.addView(view);

		holder.index = position;
		// Only the current track gets the selected background; other views keep the transparent
		// one set in destroyItem.
		boolean isCurrentTrack = position == PlaylistManager.getCurrIndex();
		if(isCurrentTrack) {
			holder.albumView.setSelected(true);
			view.setBackgroundResource(R.drawable.pager_item_selected);
		}
		else {
			holder.albumView.setSelected(false);
		}
		if(item != null) {
			holder.titleView.setText((String) item.get("song_title"));
			holder.artistView.setText((String) item.get("artist"));
			holder.albumView.setText((String) item.get("album"));
			Object icon = item.get("mediumArt");
			if (icon instanceof Number)
			    holder.coverArtView.setImageResource(((Number) icon).intValue());
			else {
				SqueezeControl.imageLoader.displayImage(icon.toString(), holder.coverArtView, SqueezeControl.artworkMediumOptions);
			}
			double dur = PlaylistManager.getCurrDuration();
			// Duration comes from PlaylistManager's current-track value, not from the item map, so
			// only the current track shows one.
			if (isCurrentTrack && dur > 0) {
				// Example: 125.4 seconds rounds to 125, which gives 2 minutes and 5 seconds, shown as
				// "2:05".
				int duration = (int)(Math.round(dur) % 60);
				holder.durationView.setText(String.valueOf(Math.round(dur) / 60)+":"+((duration < 10)?("0"+duration):duration));
			} else
				holder.durationView.setText("");
		}
		else {
			holder.titleView.setText("Loading...");
			holder.artistView.setText("");
			holder.albumView.setText("");
			holder.durationView.setText("");
			holder.coverArtView.setImageResource(android.R.color.transparent);
		}

		return view;
	}
	@Override
	public boolean isViewFromObject(View view, Object object) { return view == object; }
	/**
	 * Sets the fetch window at the jump target's page; for index 45 with _pageSize 20, forward
	 * starts at page 2 and reverse at page 1. Fetching is suppressed until instantiateItem reaches
	 * the index.
	 */
	public void jumpToIndex(int index) {
		_jumpIndex = index;
		_prevPosition = _jumpIndex;
		_fwdPage = _jumpIndex / _pageSize;
		_currPage = _fwdPage;
		_revPage = _fwdPage - 1;
		_isJumping = true;
		_isReloading = false;
	}
	@Override
	public void notifyDataSetChanged() {
		// Clearing the list makes getItemPosition return POSITION_NONE for every page, so all of
		// them are recreated with fresh data.
		_itemList.clear();
		PlaylistManager.readLock();
		try {
			super.notifyDataSetChanged();
		} finally {
			PlaylistManager.readUnlock();
		}
	}
	public void reload() {
		// Restarts the window around the current page and makes the next fetch ignore scroll
		// direction, queueing pages both ways.
		_fwdPage = _currPage;
        _revPage = _fwdPage - 1;
        _isReloading = true;
        notifyDataSetChanged();
	}
	public void reset() {
        // Returns the window to the start of the playlist before refreshing.
        _prevPosition = 0;
        _fwdPage = 0;
        _revPage = -1;
        _currPage = 0;
        _isJumping = false;
        _isReloading = false;
        notifyDataSetChanged();
	}

	public class ViewHolder {
		TextView titleView;
		TextView artistView;
		TextView albumView;
		TextView durationView;
		ImageView coverArtView;
		int index;
	}
}
