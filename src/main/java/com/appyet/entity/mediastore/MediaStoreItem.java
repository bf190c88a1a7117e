package com.appyet.entity.mediastore;

/**
 * One row of a media list: a group header (viewType 0) or a media file or folder.
 */
public class MediaStoreItem {
	public int viewType;
	public String name;
	public String path;
	public String thumbnail;
	/** e.g. "Local.Video". */
	public String mediaType;
	/** In milliseconds. */
	public long duration;
	/** The number of files in a folder. */
	public int count;
}
