package com.appyet.data;

/**
 * Screen choices of the settings file.
 */
public class UiConfig {
	/** 0: no search, 1: search in the action bar, 2: search row on the home page. */
	public int searchMode;
	/** Which adapter draws the home page: HomeListAdapter, HomeListAdapter2, HomeListAdapter3 or ExploreListAdapter. */
	public String homeStyle;

	public int getSearchMode() {
		return searchMode;
	}
}
