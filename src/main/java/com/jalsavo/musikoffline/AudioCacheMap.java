/*
 * Holds the cache records in memory, keyed by source URI, and gives each item a fresh file path
 * under the cache directory. Setters create missing items through item(), so writing never fails
 * for an unknown URI, while readers answer unknown URIs with neutral defaults: NONE, an empty
 * path, not cached. Only state changes reach the listener. The map also writes itself to a Parcel
 * and reads itself back, which is how AudioCacheSaver and AudioCacheLoader store it in a file.
 */
package com.jalsavo.musikoffline;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.jalsavo.musikoffline.CacheItem.ItemState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache of MusikOffline: a record of each cached audio, keyed by the URI address it is
 * downloaded from. It travels as a {@link Parcelable}, without its listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	/** A shared empty cache, which stands for no cache. */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();
	
	/** Creates maps from the parcels that {@link #writeToParcel(Parcel, int)} writes. */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			return new AudioCacheMap(source);
		}
		
		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
	
	/** The directory where the cached audio files are stored. */
	private final String cacheDirectory;
	
	/** The cache items, keyed by their URI address. */
	private final Map<String, CacheItem> items = new HashMap<>();
	
	/** The cache state listener. */
	private CacheListener listener;
	
	/**
	 * Creates an empty cache whose directory is the MusikOffline folder on external storage.
	 */
	public AudioCacheMap()
	{
		// The directory is fixed at construction; a map read from a parcel keeps the directory it
		// was written with.
		cacheDirectory = new File(Environment.getExternalStorageDirectory(), "MusikOffline").getPath();
	}
	
	/**
	 * Reads a cache written by {@link #writeToParcel(Parcel, int)}.
	 *
	 * @param source The parcel to read.
	 */
	private AudioCacheMap(Parcel source)
	{
		cacheDirectory = source.readString();
		// The fields are read in exactly the order writeToParcel writes them. Adding, removing or
		// reordering one on either side breaks every file already saved.
		for (int count = source.readInt(); count > 0; count--)
		{
			CacheItem item = new CacheItem();
			String fromUri = source.readString();
			item.path = source.readString();
			item.progress = source.readInt();
			// Storing the enum by name keeps saved files valid if constants are reordered, but
			// renaming a constant makes valueOf throw for older files.
			item.state = ItemState.valueOf(source.readString());
			item.downloaded = source.readInt() != 0;
			items.put(fromUri, item);
		}
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(cacheDirectory);
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.progress);
			// Writing the state as a string, not an ordinal, is what lets the constructor use
			// valueOf.
			dest.writeString(item.state.name());
			dest.writeInt(item.downloaded? 1 : 0);
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * @param fromUri The URI address which identifies an audio cache item.
	 * @return The item, created if the cache has none yet.
	 */
	private CacheItem item(String fromUri)
	{
		// This lookup-or-insert is shared by every setter, so any setter call leaves a record for
		// the URI, even one that only sets the default state.
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}
	
	@Override
	public final CacheItem getItem(String fileName)
	{
		for (CacheItem item : items.values())
		{
			// This is a linear scan over all items. If two items share a file name, which one is
			// returned depends on HashMap iteration order.
			if (new File(item.path).getName().equals(fileName)) return item;
		}
		// A fresh item is returned, not a shared one, so a caller that changes it cannot alter the
		// map.
		return CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory()
	{
		return cacheDirectory;
	}
	
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String fromUri, int progress)
	{
		item(fromUri).progress = progress;
	}
	
	@Override
	public final void setItemProgress(String fromUri, int progress, ItemState state)
	{
		// The progress is stored before the state, so a listener reacting to the state change
		// already sees the new progress.
		setProgress(fromUri, progress);
		setState(fromUri, state);
	}
	
	@Override
	public final void setState(String fromUri, ItemState state)
	{
		CacheItem item = item(fromUri);
		// Repeating the current state does nothing and tells no one. For example, setting
		// DOWNLOADING twice notifies once, and setting NONE on a new item creates it silently.
		if (item.state == state) return;
		
		item.state = state;
		if (listener != null) listener.onStateChanged(fromUri, state);
	}
	
	@Override
	public final void setPath(String fromUri, String toPath)
	{
		item(fromUri).path = toPath;
	}
	
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded)
	{
		item(fromUri).downloaded = downloaded;
	}
	
	@Override
	public final boolean hasItem(String fromUri)
	{
		return items.containsKey(fromUri);
	}
	
	@Override
	public final boolean isCached(String fromUri)
	{
		// The hasItem check guards the get, which would return null for an unknown URI.
		return hasItem(fromUri) && items.get(fromUri).downloaded;
	}
	
	@Override
	public final ItemState getState(String fromUri)
	{
		return hasItem(fromUri)? items.get(fromUri).state : ItemState.NONE;
	}
	
	@Override
	public final String getFilePath(String fromUri)
	{
		return hasItem(fromUri)? items.get(fromUri).path : "";
	}
	
	@Override
	public final String getFileName(String fromUri)
	{
		// For an unknown URI the path is "", and File("").getName() is also "".
		return new File(getFilePath(fromUri)).getName();
	}
	
	@Override
	public final String createPath(String fromUri)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
		String fileName = UUID.randomUUID().toString() + (extension.length() > 0? "." + extension : "");
		return new File(cacheDirectory, fileName).getPath();
	}
}
