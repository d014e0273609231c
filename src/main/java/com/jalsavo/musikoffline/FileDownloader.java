/*
 * Fetches one URI into a local file on the service's worker thread. The status code and MIME type
 * are checked before any bytes are written. DOWNLOADING is broadcast when the body transfer
 * begins, then DOWNLOADED or ERROR. The extras of each broadcast let the receiver match it to its
 * request, and AUTOPLAY is passed through unchanged so the receiver can decide whether to play the
 * finished file.
 */
package com.jalsavo.musikoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * This service downloads a file over HTTP off the main thread, broadcasting DOWNLOADING when the
 * transfer starts, then DOWNLOADED when the file is whole, or ERROR when it can't be had.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Creates the downloader, naming its worker thread.
	 */
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fromUri = intent.getStringExtra("com.jalsavo.musikoffline.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.jalsavo.musikoffline.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.jalsavo.musikoffline.extra.ACCEPT_HEADER");
		final boolean autoplay = intent.getBooleanExtra("com.jalsavo.musikoffline.extra.AUTOPLAY", false);
		final boolean overwrite = intent.getBooleanExtra("com.jalsavo.musikoffline.extra.OVERWRITE", false);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.jalsavo.musikoffline.extra.UNACCEPTABLE_MIME_TYPES");
		
		final File file = new File(toPath);
		// A file already at the path is kept, unless it is to be overwritten.
		if (overwrite || !file.exists())
		{
			try
			{
				HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
				try
				{
					// The header must be set before getResponseCode, because that call sends the
					// request.
					if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
					
					// getResponseCode can throw an IOException, which leads to the catch below and
					// an ERROR broadcast.
					final int responseCode = connection.getResponseCode();
					String mimeType = connection.getContentType();
					// Parameters are dropped, so "text/html; charset=utf-8" is compared as
					// "text/html". A missing Content-Type stays null.
					if (mimeType != null) mimeType = mimeType.split(";")[0].trim();
					// Integer division keeps only 2xx. For example, 404 / 100 is 4 and is
					// rejected, 204 passes, and -1 (no valid HTTP status) gives 0 and is rejected.
					if (responseCode / 100 != 2 ||
						(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)))
					{
						broadcastError(fromUri);
						// Nothing has been written at this point, so there is no file to remove.
						// The finally block still disconnects.
						return;
					}
					
					Intent broadcast = new Intent().
						setAction("com.jalsavo.musikoffline.FileDownloader.broadcast.DOWNLOADING").
						addCategory(Intent.CATEGORY_DEFAULT).
						putExtra("com.jalsavo.musikoffline.extra.FROM_URI", fromUri).
						putExtra("com.jalsavo.musikoffline.extra.TO_PATH", toPath);
					
					// Sent only after the checks pass, so a receiver never sees DOWNLOADING for a
					// rejected answer.
					sendBroadcast(broadcast);
					
					// FileOutputStream creates or truncates the file at toPath, which is how
					// OVERWRITE replaces an existing file.
					try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file))
					{
						byte[] buffer = new byte[8192];
						// read returns -1 at end of stream. A count of 0 only writes nothing and
						// keeps looping.
						for (int count = input.read(buffer); count >= 0; count = input.read(buffer))
						{
							output.write(buffer, 0, count);
						}
					}
				}
				finally
				{
					// Runs on every exit from the inner try, including the early error return.
					connection.disconnect();
				}
			}
			catch (IOException e)
			{
				// a partly written file is not kept
				file.delete();
				// With OVERWRITE set, the delete above also removes the earlier file at the path,
				// so an error leaves no file at all.
				broadcastError(fromUri);
				return;
			}
		}
		
		// This is also reached when the file already existed and OVERWRITE was false, with no
		// network access.
		Intent broadcast = new Intent().
			setAction("com.jalsavo.musikoffline.FileDownloader.broadcast.DOWNLOADED").
			addCategory(Intent.CATEGORY_DEFAULT).
			putExtra("com.jalsavo.musikoffline.extra.FROM_URI", fromUri).
			putExtra("com.jalsavo.musikoffline.extra.TO_PATH", toPath).
			putExtra("com.jalsavo.musikoffline.extra.AUTOPLAY", autoplay);
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * Broadcasts that a file can't be downloaded.
	 *
	 * @param fromUri The URI address of the file.
	 */
	private void broadcastError(String fromUri)
	{
		Intent broadcast = new Intent().
			setAction("com.jalsavo.musikoffline.FileDownloader.broadcast.ERROR").
			addCategory(Intent.CATEGORY_DEFAULT).
			putExtra("com.jalsavo.musikoffline.extra.FROM_URI", fromUri).
			putExtra("com.jalsavo.musikoffline.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromUri));
		
		sendBroadcast(broadcast);
	}
}
