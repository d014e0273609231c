package com.jalsavo.musikoffline;

import com.jalsavo.musikoffline.CacheItem.ItemState;

/**
 * The audio cache of MusikOffline: the records of cached audio files, each identified by the URI
 * address it is downloaded from.
 */
public interface CacheStore
{
	/**
	 * Listens to the state changes of cache items.
	 */
	interface CacheListener
	{
		/**
		 * Called when the state of a cache item has changed.
		 *
		 * @param fromUri The URI address which identifies the audio cache item.
		 * @param state The new state of the item.
		 */
		void onStateChanged(String fromUri, ItemState state);
	}
	
	/**
	 * Finds a cache item by the name of its file.
	 *
	 * @param fileName The name of the item's file.
	 * @return The item whose file has that name, or an empty item if there is none.
	 */
	CacheItem getItem(String fileName);
	
	/**
	 * @return The directory where the cached audio files are stored.
	 */
	String getCacheDirectory();
	
	/**
	 * Sets the listener which is told of every state change.
	 *
	 * @param listener The listener, or {@code null} for none.
	 */
	void setListener(CacheListener listener);
	
	/**
	 * Sets the download progress of an item, creating the item if needed.
	 *
	 * @param fromUri The URI address which identifies the audio cache item.
	 * @param progress The download progress.
	 */
	void setProgress(String fromUri, int progress);
	
	/**
	 * Sets the download progress and the state of an item, creating the item if needed.
	 *
	 * @param fromUri The URI address which identifies the audio cache item.
	 * @param progress The download progress.
	 * @param state The state of the item.
	 */
	void setItemProgress(String fromUri, int progress, ItemState state);
	
	/**
	 * Sets the state of an item, creating the item if needed.
	 *
	 * @param fromUri The URI address which identifies the audio cache item.
	 * @param state The state of the item.
	 */
	void setState(String fromUri, ItemState state);
	
	/**
	 * Sets the path of an item's file, creating the item if needed.
	 *
	 * @param fromUri The URI address which identifies the audio cache item.
	 * @param toPath The path of the item's file.
	 */
	void setPath(String fromUri, String toPath);
	
	/**
	 * Sets whether an item's file is downloaded, creating the item if needed.
	 *
	 * @param fromUri The URI address which identifies the audio cache item.
	 * @param downloaded {@code TRUE} if the item's file is downloaded.
	 */
	void setDownloaded(String fromUri, boolean downloaded);
	
	/**
	 * @param fromUri The URI address which identifies an audio cache item.
	 * @return {@code TRUE} if the cache holds a record of the item.
	 */
	boolean hasItem(String fromUri);
	
	/**
	 * @param fromUri The URI address which identifies an audio cache item.
	 * @return {@code TRUE} if the item's file is downloaded into the cache.
	 */
	boolean isCached(String fromUri);
	
	/**
	 * @param fromUri The URI address which identifies an audio cache item.
	 * @return The state of the item, {@link ItemState#NONE} for an unknown item.
	 */
	ItemState getState(String fromUri);
	
	/**
	 * @param fromUri The URI address which identifies an audio cache item.
	 * @return The path of the item's file, or an empty string if it has none.
	 */
	String getFilePath(String fromUri);
	
	/**
	 * @param fromUri The URI address which identifies an audio cache item.
	 * @return The name of the item's file, or an empty string if it has none.
	 */
	String getFileName(String fromUri);
	
	/**
	 * Creates a new file path in the cache directory for an item.
	 *
	 * @param fromUri The URI address which identifies an audio cache item.
	 * @return A path that no other call has given, with the file extension of the URI.
	 */
	String createPath(String fromUri);
}
