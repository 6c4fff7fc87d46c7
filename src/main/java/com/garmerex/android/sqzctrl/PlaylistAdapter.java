/*
 * List adapter that draws the tracks held by PlaylistManager as rows. getCount and getItem read
 * the track count and per-track maps from PlaylistManager, and getView lays out each row according
 * to the art, bigger-art, third-line, duration, padding and selection settings. The constructor
 * registers a local broadcast receiver for playlist, duration and track events. Each event calls
 * notifyDataSetChanged, which re-reads the count and notifies observers under PlaylistManager's
 * read lock. cleanup must be called to unregister that receiver. A non-null selected-positions
 * list switches every row into checkbox mode, and the placeholder cover drawable is shared by all
 * instances.
 */
package com.garmerex.android.sqzctrl;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class PlaylistAdapter extends BaseAdapter {
	// References to our images
	private static BitmapDrawable _noCover = null;

	private LayoutInflater _mInflater;
	/**
	 * Left padding for the text lines; it is halved when art is shown and stays 0 until setPadding
	 * is called.
	 */
	private int _paddingH;
	private boolean _showArt = false;
	private boolean _biggerArt = false;
	private boolean _thirdLine = false;
	private boolean _noMenu = false;
	private View.OnClickListener _menuButtonListener = null;
	/**
	 * Index of the row painted with the playlist_active colour; -1 matches no row because list
	 * indices start at 0.
	 */
	private int _selectedIdx = -1;
	/**
	 * When non-null, rows show a checkbox instead of the menu button, checked when contains()
	 * finds the boxed Integer row index among the elements.
	 */
	private ArrayList _selectedPositions = null;
	private Fragment _frag;
	/**
	 * -1 means the count has not been read yet; getCount fills it lazily, and the notify methods
	 * refresh it.
	 */
	private int _count = -1;
	private IntentFilter _intentFilter;
    private LocalBroadcastManager _lbm = null;
	private boolean _showDuration = false;

   	/**
   	 * Any broadcast matching the filter below refreshes the whole list.
   	 */
   	private BroadcastReceiver EventReceiver = new BroadcastReceiver() {
   	    @Override
        public void onReceive(final Context context, Intent intent) {
   	    	notifyDataSetChanged();
    	}
    };

    public PlaylistAdapter(Fragment frag, boolean noMenu) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
        _mInflater = LayoutInflater.from(frag.getActivity());
		_frag = frag;
        // Set up broadcast receiver
        _intentFilter = new IntentFilter();
        _intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_PLAYLIST_MANAGER");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.DURATION_CHANGE");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.TRACK_CHANGE");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.UPDATE_TRACK");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_RETURN");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.RELOAD_PLAYLIST");
        _lbm = LocalBroadcastManager.getInstance(frag.getActivity());
        // Registration lasts until cleanup is called, so an adapter that is dropped without
        // cleanup keeps receiving events.
        _lbm.registerReceiver(EventReceiver, _intentFilter);
        _noMenu = noMenu;

		// Decoded once; the initial bounds use the small icon size until setBiggerArt changes
		// them.
		if(_noCover == null) {
			_noCover = new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_logo));
			_noCover.setBounds(new Rect(0, 0, SqueezeControl.iconSize, SqueezeControl.iconSize));
		}
	}

	public void cleanup() {
		_lbm.unregisterReceiver(EventReceiver);
	}

	public boolean getBiggerArt() { return _biggerArt; }
	public Context getContext() { return _frag.getActivity(); }
	@Override
	public int getCount() {
		// The cached value is returned without asking PlaylistManager again until a notify method
		// resets it.
		if(_count < 0) {
			_count = PlaylistManager.getCount();
		}
		return _count;
	}
	@Override
	public Object getItem(int index) { return PlaylistManager.getTrack(index); }
	@Override
	public long getItemId(int index) { return index; }
	@Override
	public int getItemViewType(int index) { return 0; }
	public int getSelectedIndex() { return _selectedIdx; }
    public boolean getShowArt() { return _showArt; }
	public boolean getShowDuration() { return _showDuration; }
	public boolean getShowThirdLine() { return _thirdLine; }
	// This is what creates the view for each item in the dataset
	@Override
	public View getView(int index, View view, ViewGroup viewGroup) {
		// Here's what we do to optimize the view lookup efficiency of ListView.
		// We use tags to store view details in an implementation of the ViewHolder pattern.
		// But we still must inflate a view from the XML definition initially to attach the ViewHolder.
		// Recycled views still must be populated withe the underlying data.
		int iconSize = _biggerArt ? SqueezeControl.bigIconSize : SqueezeControl.iconSize;
		// A null item means the track is not available yet; the else branch at the end of this
		// method shows the loading text instead.
		Map<String,Object> item = (Map<String,Object>)getItem(index);
		ViewHolder holder;

		// A new row is built by inflating playlist_item and attaching the info and text layouts
		// into its itemHolder. The menu button gets the listener that is current at this moment,
		// so setMenuButtonListener must be called before rows are created to reach them.
		if(view == null) {
			holder = new ViewHolder();
			view = _mInflater.inflate(R.layout.playlist_item, viewGroup, false);
			holder.itemHolder = (ViewGroup) view.findViewById(R.id.itemHolder);
			_mInflater.inflate(R.layout.playlist_info, holder.itemHolder, true);
			_mInflater.inflate(R.layout.playlist_text, holder.itemHolder, true);
			holder.img = (ImageView) holder.itemHolder.findViewById(R.id.image);
			holder.text_title = (TextView) holder.itemHolder.findViewById(R.id.line1);
			holder.text_subtitle = (TextView) holder.itemHolder.findViewById(R.id.line2);
            holder.text_tertiarytitle = (TextView) holder.itemHolder.findViewById(R.id.line3);
			holder.text_duration = (TextView) holder.itemHolder.findViewById(R.id.songDuration);
            holder.imgButton = (ImageButton) holder.itemHolder.findViewById(R.id.imageButton);
            holder.imgButton.setImageResource(R.drawable.ic_menu_more);
            holder.imgButton.setFocusable(false);
            holder.imgButton.setOnClickListener(_menuButtonListener);
            _frag.registerForContextMenu(holder.imgButton);
			holder.checkBox = (CheckedTextView) holder.itemHolder.findViewById(R.id.checkbox);

			view.setTag(holder);
		} else holder = (ViewHolder) view.getTag();
		// These parameter objects are modified in place and then set back on the views below.
		ViewGroup.LayoutParams imgParam = holder.img.getLayoutParams();
		ViewGroup.LayoutParams viewParam = holder.itemHolder.getLayoutParams();

		// With art, text padding is halved (for example, 20 becomes 10), and the image and row
		// height both equal iconSize.
		if(_showArt == true) {
			holder.text_title.setPadding(_paddingH / 2, 0, 0, 0);
			holder.text_subtitle.setPadding(_paddingH / 2, 0, 0, holder.text_subtitle.getPaddingBottom());
			holder.text_tertiarytitle.setPadding(_paddingH / 2, 0, 0, holder.text_tertiarytitle.getPaddingBottom());
			imgParam.width = imgParam.height = viewParam.height = iconSize;
		}
		else {
			holder.text_title.setPadding(_paddingH, 0, 0, 0);
			holder.text_subtitle.setPadding(_paddingH, 0, 0, holder.text_subtitle.getPaddingBottom());
			holder.text_tertiarytitle.setPadding(_paddingH, 0, 0, holder.text_tertiarytitle.getPaddingBottom());
			// Without art, the image wraps its content, and the row is iconSize tall only when the
			// third line is shown; otherwise it uses the itemHeight dimension.
			imgParam.height = imgParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (_thirdLine)
				viewParam.height = iconSize;
			else
				viewParam.height = getContext().getResources().getDimensionPixelSize(R.dimen.itemHeight);
		}
		holder.itemHolder.setLayoutParams(viewParam);
		holder.img.setLayoutParams(imgParam);
		// The outer row copies the inner height so a recycled view does not keep the height from
		// its previous layout.
		viewParam = view.getLayoutParams();
		viewParam.height = holder.itemHolder.getLayoutParams().height;
		view.setLayoutParams(viewParam);

		// Visibility is set before the null check so loading rows also follow the third-line
		// setting.
		if (_thirdLine)
			holder.text_tertiarytitle.setVisibility(View.VISIBLE);
		else
			holder.text_tertiarytitle.setVisibility(View.GONE);
		
		if(item != null) {
			holder.text_title.setText((String) item.get("song_title"));
			holder.text_subtitle.setText((String) item.get("song_subtitle"));
			// Duration is shown only when the setting is on and the track map has a duration
			// entry.
			if (_showDuration && item.containsKey("duration")) {
				holder.text_duration.setText(((String)item.get("duration")));
				holder.text_duration.setVisibility(View.VISIBLE);
			} else {
				holder.text_duration.setVisibility(View.GONE);
			}
            if (_thirdLine) 
				holder.text_tertiarytitle.setText(String.valueOf(item.get("song_tertiarytitle")));
			// Selection mode: INVISIBLE keeps the menu button's space so rows do not shift when
			// the checkbox appears.
			if (_selectedPositions != null) {
				holder.imgButton.setVisibility(View.INVISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(_selectedPositions.contains(index));
			}
			else {
                if (_noMenu)
                    holder.imgButton.setVisibility(View.GONE);
                else
                    holder.imgButton.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.GONE);
				holder.checkBox.setChecked(false);
			}

			if (_showArt) {
				// The icon is either a resource id held as a Number or a value handed to the
				// shared image loader as a String.
				Object icon = (_biggerArt)?item.get("bigIcon"):item.get("icon");
				if (icon instanceof Number) {
					Drawable d;
					int resId = ((Number) icon).intValue();
					// Placeholder resource ids reuse the shared _noCover so that its size follows
					// setBiggerArt.
					if (resId == R.drawable.ic_logo || resId == R.drawable.placeholder_album || resId == R.drawable.placeholder_cover) {
						d = _noCover;
					} else {
						// Each other resource gets its own drawable, bounded to the current
						// iconSize.
						d = getContext().getResources().getDrawable(resId);
						d.setBounds(new Rect(0, 0, iconSize, iconSize));
					}
					holder.img.setImageDrawable(d);
				}
				else
					SqueezeControl.imageLoader.displayImage((String) icon, holder.img, SqueezeControl.artworkIconOptions);
			}
			else holder.img.setImageDrawable(null);
			// The active-row highlight applies only outside selection mode.
			if (_selectedPositions == null && index == _selectedIdx)
				holder.itemHolder.setBackgroundColor(getContext().getResources().getColor(R.color.playlist_active));
			else
				holder.itemHolder.setBackgroundColor(getContext().getResources().getColor(R.color.playlist_dull));
		}
		else {
			holder.text_title.setText(R.string.loading);
			holder.text_subtitle.setText("");
			if (_thirdLine)
			    holder.text_tertiarytitle.setText("");
			if (_showArt)
				holder.img.setImageDrawable(_noCover);
			else
				holder.img.setImageDrawable(null);
		}

		return view;
	}
	@Override
	public int getViewTypeCount() { return 1; }
	@Override
	public void notifyDataSetChanged() {
		// The count is refreshed first so getCount matches during the relayout. The read lock is
		// held while observers are notified and is released in finally even if an observer throws.
		_count = PlaylistManager.getCount();
		PlaylistManager.readLock();
		try {
			super.notifyDataSetChanged();
		} finally {
			PlaylistManager.readUnlock();
		}
	}

	@Override
	public void notifyDataSetInvalidated() {
		// Unlike notifyDataSetChanged, this path takes no read lock.
		_count = PlaylistManager.getCount();
		super.notifyDataSetInvalidated();
	}

    public void setBiggerArt(boolean biggerArt) { 
		// While the third line is shown, bigger art is forced on whatever the argument is.
		// Resizing the static _noCover affects all instances.
		_biggerArt = (_thirdLine) ? true : biggerArt;
		if (_biggerArt)
			_noCover.setBounds(new Rect(0, 0, SqueezeControl.bigIconSize, SqueezeControl.bigIconSize));
		else
			_noCover.setBounds(new Rect(0, 0, SqueezeControl.iconSize, SqueezeControl.iconSize));
	}
    public void setMenuButtonListener(View.OnClickListener listener) { _menuButtonListener = listener; }
	public void setPadding(int h) { _paddingH = h; }
	public void setSelectedIndex(int idx) { _selectedIdx = idx; }
	/**
	 * Passing null leaves selection mode; either way, every row is redrawn.
	 */
	public void setSelectedPositions(ArrayList positions) {
		_selectedPositions = positions;
		notifyDataSetChanged();
	}
    public void setShowArt(boolean showArt) { _showArt = showArt; }
	public void setShowDuration(boolean showDuration) { _showDuration = showDuration; }
	/**
	 * Turning the third line off leaves _biggerArt at its current value.
	 */
	public void setShowThirdLine(boolean thirdLine) {
		_thirdLine = thirdLine;
		if (_thirdLine)
			setBiggerArt(true);
	}

	/**
	 * Stored as each row's tag so getView can reuse a recycled row's child views without looking
	 * them up again.
	 */
	public static class ViewHolder {
		ViewGroup itemHolder;
		ImageView img = null;
		TextView text_title, text_subtitle, text_tertiarytitle, text_duration;
	    ImageButton imgButton = null;
		CheckedTextView checkBox;
	}
}
