/*
 * Builds the search results panel: it inflates the layout and caches each category's row, count
 * label and progress spinner. It implements SearchResults so SearchBoxHelper can push counts into
 * it. A negative count means pending: the spinner shows and the label is blank. Zero or more hides
 * the spinner and shows the number. Hiding the panel resets every count to pending, so old numbers
 * are not shown when it reopens.
 */
package com.garmerex.android.sqzctrl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SearchMenuHelper implements SearchResults {
	private View _searchMenu;
	private View _searchArtist;
	private View _searchAlbum;
	private View _searchGenre;
	private View _searchSong;
	private TextView _searchArtistResult;
	private TextView _searchAlbumResult;
	private TextView _searchGenreResult;
	private TextView _searchSongResult;
	private TextView _searchRadioResult;
	private View _searchArtistProgress;
	private View _searchAlbumProgress;
	private View _searchGenreProgress;
	private View _searchSongProgress;
	private View _searchRadioProgress; 
	
	/**
	 * Inflates without attaching, then adds the view to container only when attached is true;
	 * otherwise the caller places getLayout() itself.
	 */
	public SearchMenuHelper(LayoutInflater inflater, ViewGroup container, boolean attached) {
		_searchMenu = inflater.inflate(R.layout.random_mix_menu_items, container, false);
		if (attached) { 
			container.addView(_searchMenu);
		}
		_searchArtist = _searchMenu.findViewById(R.id.SearchArtists);
		_searchAlbum = _searchMenu.findViewById(R.id.SearchAlbums);
		_searchGenre = _searchMenu.findViewById(R.id.SearchGenres);
		_searchSong = _searchMenu.findViewById(R.id.SearchSongs);
		_searchArtistResult = (TextView)_searchMenu.findViewById(R.id.RandomMixSearchResultArtists);
		_searchAlbumResult = (TextView)_searchMenu.findViewById(R.id.RandomMixSearchResultAlbums);
		_searchGenreResult = (TextView)_searchMenu.findViewById(R.id.RandomMixSearchResultGenres);
		_searchSongResult = (TextView)_searchMenu.findViewById(R.id.RandomMixSearchResultSongs);
		_searchRadioResult = (TextView)_searchMenu.findViewById(R.id.RandomMixSearchResultRadio);
		_searchArtistProgress = _searchMenu.findViewById(R.id.RandomMixSearchProgressArtists);
		_searchAlbumProgress = _searchMenu.findViewById(R.id.RandomMixSearchProgressAlbums);
		_searchGenreProgress = _searchMenu.findViewById(R.id.RandomMixSearchProgressGenres);
		_searchSongProgress = _searchMenu.findViewById(R.id.RandomMixSearchProgressSongs);
		_searchRadioProgress = _searchMenu.findViewById(R.id.RandomMixSearchProgressRadio);
	}
	
	public View getLayout() {
		return _searchMenu;
	}
	
	@Override
	public boolean isResultsVisible() {
		return _searchMenu.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setLocalSearchResults(int artists, int albums, int genres,
			int songs) {
		// For example, setLocalSearchResults(-1, 4, 0, 2) shows the artist spinner with a blank
		// label and the numbers 4, 0 and 2 for the rest.
		if (artists < 0) {
			_searchArtistProgress.setVisibility(View.VISIBLE);
			_searchArtistResult.setText("");
		} else {
			_searchArtistProgress.setVisibility(View.GONE);
			_searchArtistResult.setText(String.valueOf(artists));
		}
		if (albums < 0) {
			_searchAlbumProgress.setVisibility(View.VISIBLE);
			_searchAlbumResult.setText("");
		} else {
			_searchAlbumProgress.setVisibility(View.GONE);
			_searchAlbumResult.setText(String.valueOf(albums));
		}
		if (genres < 0) {
			_searchGenreProgress.setVisibility(View.VISIBLE);
			_searchGenreResult.setText("");
		} else {
			_searchGenreProgress.setVisibility(View.GONE);
			_searchGenreResult.setText(String.valueOf(genres));
		}
		if (songs < 0) {
			_searchSongProgress.setVisibility(View.VISIBLE);
			_searchSongResult.setText("");
		} else {
			_searchSongProgress.setVisibility(View.GONE);
			_searchSongResult.setText(String.valueOf(songs));
		}
	}

	/**
	 * When the library rows are visible and height is at most 288, the height is multiplied by
	 * SqueezeControl.pixelDensity and rounded to the nearest pixel; for example, 200 at 1.5 gives
	 * 300. Otherwise the panel wraps its content. The layout params are changed in place.
	 */
	public void setMaxHeight(int height) {
		ViewGroup.LayoutParams lp = _searchMenu.getLayoutParams();
		if (_searchArtist.getVisibility() != View.GONE && height <=  288) { 
			lp.height = (int) ((height * SqueezeControl.pixelDensity) + 0.5f);
		} else {
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

	}
	
	@Override
	public void setRadioSearchResult(int count) {
		if (count < 0) {
			_searchRadioProgress.setVisibility(View.VISIBLE);
			_searchRadioResult.setText("");
		} else {
			_searchRadioProgress.setVisibility(View.GONE);
			_searchRadioResult.setText(String.valueOf(count));
		}
	}

	/**
	 * Hiding first sets all five counts to -1, so the next search starts with spinners instead of
	 * the previous numbers.
	 */
	@Override
	public void setResultsVisibility(boolean visible) {
		if (visible) {
			_searchMenu.setVisibility(View.VISIBLE);			
		} else {
			setLocalSearchResults(-1, -1, -1, -1);
			setRadioSearchResult(-1);
			_searchMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Applies only to the four library rows; the radio row's visibility is left as it is.
	 */
	public void setVisibility(int visibility) {
		_searchArtist.setVisibility(visibility);
		_searchAlbum.setVisibility(visibility);
		_searchGenre.setVisibility(visibility);
		_searchSong.setVisibility(visibility);
	}
}
