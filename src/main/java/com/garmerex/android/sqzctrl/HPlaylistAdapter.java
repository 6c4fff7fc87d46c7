package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

/**
 * The playlist as a horizontal strip of tiles (tablet now playing screen, landscape): the tracks
 * come from PlaylistManager like PlaylistAdapter's rows, each with its medium art, title and
 * subtitle; the current track's tile is selected.
 */
public class HPlaylistAdapter extends BaseAdapter {
    private final LayoutInflater _inflater;
    private final LocalBroadcastManager _lbm;
    /** Set from the server settings on each PLAYLIST_CHANGE (NowPlayingFragment). */
    private boolean _showArt = false;
    /** -1 means no tile is selected. */
    private int _selectedIdx = -1;
    /** -1 means not read yet; refreshed only by notifyDataSetChanged and notifyDataSetInvalidated. */
    private int _count = -1;

    private BroadcastReceiver EventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public HPlaylistAdapter(NowPlayingFragment frag) {
        _inflater = LayoutInflater.from(frag.getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addCategory("com.garmerex.android.sqzctrl.EVENT_PLAYLIST_MANAGER");
        filter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_CHANGE");
        filter.addAction("com.garmerex.android.sqzctrl.PLAYLIST_RETURN");
        filter.addAction("com.garmerex.android.sqzctrl.RELOAD_PLAYLIST");
        _lbm = LocalBroadcastManager.getInstance(frag.getActivity());
        _lbm.registerReceiver(EventReceiver, filter);
    }

    /** Call when the adapter is discarded. */
    public void cleanup() {
        _lbm.unregisterReceiver(EventReceiver);
    }

    @Override
    public int getCount() {
        if (_count < 0)
            _count = PlaylistManager.getCount();
        return _count;
    }
    @Override
    public Object getItem(int index) { return PlaylistManager.getTrack(index); }
    @Override
    public long getItemId(int index) { return index; }
    public void setSelectedIndex(int idx) { _selectedIdx = idx; }
    public void setShowArt(boolean showArt) { _showArt = showArt; }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        if (view == null)
            view = _inflater.inflate(R.layout.h_playlist_item, parent, false);
        ImageView art = (ImageView)view.findViewById(R.id.song_art);
        TextView title = (TextView)view.findViewById(R.id.song_title);
        TextView subtitle = (TextView)view.findViewById(R.id.text_subtitle);
        Map<String, Object> item = (Map<String, Object>)getItem(index);
        view.setSelected(index == _selectedIdx);
        if (item == null) {
            // Until PlaylistManager has the track, the tile shows the loading text.
            title.setText(R.string.loading);
            subtitle.setText("");
            art.setImageDrawable(null);
            return view;
        }
        title.setText((String)item.get("song_title"));
        subtitle.setText((String)item.get("song_subtitle"));
        Object icon = item.get("mediumArt");
        if (!_showArt)
            art.setImageDrawable(null);
        else if (icon instanceof Number)
            art.setImageResource(((Number)icon).intValue());
        else
            SqueezeControl.imageLoader.displayImage((String)icon, art, SqueezeControl.artworkMediumOptions);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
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
        _count = PlaylistManager.getCount();
        super.notifyDataSetInvalidated();
    }
}
