/*
 * Display contract SearchBoxHelper uses for search counts; in SearchMenuHelper a negative count
 * means pending.
 */
package com.garmerex.android.sqzctrl;

public interface SearchResults {

	public abstract boolean isResultsVisible();

	public abstract void setResultsVisibility(boolean visible);

	public abstract void setLocalSearchResults(int artists, int albums,
			int genres, int songs);

	public abstract void setRadioSearchResult(int count);

}
