/*
 * Reads a saved cache file into a new AudioCacheMap on the service's worker thread and reports the
 * outcome by broadcast. It reverses AudioCacheSaver: the file's bytes are unmarshalled into a
 * Parcel and handed to AudioCacheMap.CREATOR, so both must agree on the parcel layout.
 */
package com.jalsavo.musikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * This service reads the application's private file FILENAME, written by {@link AudioCacheSaver},
 * into a new {@link AudioCacheMap} off the main thread. It broadcasts LOADED with the map, or
 * ERROR when the file can't be read. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Creates the loader, naming its worker thread.
	 */
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.jalsavo.musikoffline.extra.FILENAME");
		// The name is resolved in the app's private files directory, the same place
		// AudioCacheSaver's openFileOutput writes to.
		final File file = getFileStreamPath(fileName);
		
		AudioCacheMap cache = new AudioCacheMap();
		Parcel parcel = Parcel.obtain();
		try
		{
			// A path that exists but is a directory passes this check, and readAllBytes then
			// throws an IOException that ends in ERROR.
			if (file.exists())
			{
				byte[] data = Files.readAllBytes(file.toPath());
				parcel.unmarshall(data, 0, data.length);
				// unmarshall leaves the read position at the end of the data, so without this
				// reset createFromParcel would read nothing valid.
				parcel.setDataPosition(0);
				// A RuntimeException here, such as ItemState.valueOf meeting an unknown state name
				// in a corrupt file, is caught and reported as ERROR.
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
		}
		catch (IOException | RuntimeException e)
		{
			Intent broadcast = new Intent().
				setAction("com.jalsavo.musikoffline.AudioCacheLoader.broadcast.ERROR").
				addCategory(Intent.CATEGORY_DEFAULT).
				putExtra("com.jalsavo.musikoffline.extra.FILENAME", fileName);
			
			sendBroadcast(broadcast);
			return;
		}
		finally
		{
			// Runs on both the error return and the normal path, so the pooled parcel is always
			// given back.
			parcel.recycle();
		}
		
		Intent broadcast = new Intent().
			setAction("com.jalsavo.musikoffline.AudioCacheLoader.broadcast.LOADED").
			addCategory(Intent.CATEGORY_DEFAULT).
			putExtra("com.jalsavo.musikoffline.extra.FILENAME", fileName).
			putExtra("com.jalsavo.musikoffline.extra.AUDIO_CACHE", cache);
		
		sendBroadcast(broadcast);
	}
}
