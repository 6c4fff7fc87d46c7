package com.garmerex.android.sqzctrl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

/**
 * The playlist as a horizontal strip of tiles (tablet now playing screen, landscape): PlaylistAdapter's
 * tracks and events, each tile with its medium art, title and subtitle; the current track's tile is
 * selected.
 */
public class HPlaylistAdapter extends PlaylistAdapter {
    private final LayoutInflater _inflater;

    public HPlaylistAdapter(NowPlayingFragment frag) {
        super(frag, true);
        _inflater = LayoutInflater.from(frag.getActivity());
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        if (view == null)
            view = _inflater.inflate(R.layout.h_playlist_item, parent, false);
        ImageView art = (ImageView)view.findViewById(R.id.song_art);
        TextView title = (TextView)view.findViewById(R.id.song_title);
        TextView subtitle = (TextView)view.findViewById(R.id.text_subtitle);
        Map<String, Object> item = (Map<String, Object>)getItem(index);
        view.setSelected(index == getSelectedIndex());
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
        if (!getShowArt())
            art.setImageDrawable(null);
        else if (icon instanceof Number)
            art.setImageResource(((Number)icon).intValue());
        else
            SqueezeControl.imageLoader.displayImage((String)icon, art, SqueezeControl.artworkMediumOptions);
        return view;
    }
}
