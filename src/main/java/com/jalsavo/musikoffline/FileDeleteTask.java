/*
 * Runs one file deletion on AsyncTask's background thread and passes the boolean result back on
 * the main thread.
 */
package com.jalsavo.musikoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether the file
 * was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	/**
	 * Receives the outcome of a deletion.
	 */
	public interface DeleteCallback
	{
		/**
		 * @param deleted {@code TRUE} if the file was deleted.
		 */
		void onComplete(boolean deleted);
	}
	
	/** The callback to tell the outcome. */
	private final DeleteCallback callback;
	
	/**
	 * @param callback The callback to tell the outcome.
	 */
	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used. File.delete returns false for a missing file or a non-empty
		// directory.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// onPostExecute runs on the main thread, so the callback can touch UI state directly.
		callback.onComplete(deleted);
	}
}
