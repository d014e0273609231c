/*
 * Persists an AudioCacheMap on the service's worker thread by marshalling the map's Parcel into a
 * private file that AudioCacheLoader can read back. The outcome, SAVED or ERROR, is broadcast with
 * the file name so the sender can match it.
 */
package com.jalsavo.musikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This service writes an {@link AudioCacheMap} to the application's private file FILENAME off the
 * main thread, as the map's marshalled {@link Parcel}, which {@link AudioCacheLoader} reads back.
 * It broadcasts SAVED when the file is written, or ERROR when it can't be.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Creates the saver, naming its worker thread.
	 */
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.jalsavo.musikoffline.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.jalsavo.musikoffline.extra.AUDIO_CACHE");
		
		// SAVED is the default, and only a failed open or write replaces it, so exactly one
		// broadcast goes out per intent.
		String action = "com.jalsavo.musikoffline.AudioCacheSaver.broadcast.SAVED";
		Parcel parcel = Parcel.obtain();
		// MODE_PRIVATE truncates any earlier file, so a save replaces the old contents and never
		// appends. A directory at that path makes the open fail.
		try (FileOutputStream output = openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			cache.writeToParcel(parcel, 0);
			output.write(parcel.marshall());
		}
		catch (IOException e)
		{
			action = "com.jalsavo.musikoffline.AudioCacheSaver.broadcast.ERROR";
		}
		finally
		{
			// The parcel is recycled whether or not the write succeeded.
			parcel.recycle();
		}
		
		Intent broadcast = new Intent().
			setAction(action).
			addCategory(Intent.CATEGORY_DEFAULT).
			putExtra("com.jalsavo.musikoffline.extra.FILENAME", fileName);
		
		sendBroadcast(broadcast);
	}
}
