/*
 * Holds one audio's record: its file path, progress, state, and whether it is downloaded. The
 * fields are package-private so AudioCacheMap can set them directly.
 */
package com.jalsavo.musikoffline;

/**
 * The record of one audio in the cache.
 */
public class CacheItem
{
	/**
	 * The states of an audio cache item.
	 */
	public enum ItemState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
	
	/** The path of the audio file. */
	String path = "";
	
	/** The download progress. */
	int progress;
	
	/** The current state. */
	ItemState state = ItemState.NONE;
	
	/** Flag indicating that the audio file is downloaded. */
	boolean downloaded;
	
	/**
	 * @return A new item with no path, no progress, no state and nothing downloaded.
	 */
	public static CacheItem empty()
	{
		// A new instance is built on every call, so no two callers share one.
		return new CacheItem();
	}
}
