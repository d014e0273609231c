/*
 * Tests deleting a cached item's file through the service. Success resets the item to READY and
 * uncached and broadcasts DELETED. A file that cannot be removed broadcasts ERROR and leaves the
 * record unchanged. No deletion starts for an unknown URI or while offline.
 */
package com.jalsavo.musikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalsavo.musikoffline.CacheItem.ItemState;

import org.junit.Test;

import java.io.File;

public class DeleteTest extends AudioCacheTestSupport
{
	/** Sets an item cached through the service, with a file at its path, and returns the path. */
	String cached(AudioCacheService service, String fromUri) throws Exception
	{
		// createPath gives a new name under the cache directory, and the directory may not exist
		// yet.
		String path = service.createPath(fromUri);
		new File(path).getParentFile().mkdirs();
		// createNewFile returning true proves the path was new and the file now exists.
		assertTrue(new File(path).createNewFile());
		service.setPath(fromUri, path);
		service.setDownloaded(fromUri, true);
		service.setState(fromUri, ItemState.DOWNLOADED);
		return path;
	}
	
	@Test
	public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception
	{
		AudioCacheService service = startService();
		for (String fromUri : new String[] { "http://host/one.mp3", "http://host/two.mp3" })
		{
			String path = cached(service, fromUri);
			send(service, "DELETE", "FROM_URI", fromUri);
			Intent deleted = awaitBroadcast("DELETED");
			assertEquals(fromUri, deleted.getStringExtra(EXTRA + "FROM_URI"));
			// The broadcast names the deleted file's path as well as the URI.
			assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
			assertFalse(new File(path).exists());
			// After deletion the record stays, but with READY state and downloaded cleared.
			assertEquals(ItemState.READY, service.getState(fromUri));
			assertFalse(service.isCached(fromUri));
		}
	}
	
	@Test
	public void fileThatCannotBeDeletedGivesError() throws Exception
	{
		AudioCacheService service = startService();
		String path = cached(service, "http://host/one.mp3");
		new File(path).delete();
		// A non-empty directory now stands at the path, so File.delete returns false.
		new File(path, "inside").mkdirs();
		
		send(service, "DELETE", "FROM_URI", "http://host/one.mp3");
		Intent error = awaitBroadcast("ERROR");
		// The error message is the string resource formatted with the file path.
		assertEquals(application.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// A failed delete must leave the item cached and in DOWNLOADED state.
		assertTrue(service.isCached("http://host/one.mp3"));
		assertEquals(ItemState.DOWNLOADED, service.getState("http://host/one.mp3"));
	}
	
	@Test
	public void offlineOrUncachedDeletesNothing() throws Exception
	{
		AudioCacheService service = startService();
		String path = cached(service, "http://host/one.mp3");
		// An unknown URI returns false at once, and no item is created.
		assertFalse(service.deleteItem("http://host/unknown.mp3"));
		
		// With no active network, NetworkChecker.isOnline returns false.
		shadowOf((ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline, even a cached item is not deleted, and its file and record stay.
		assertFalse(service.deleteItem("http://host/one.mp3"));
		assertTrue(new File(path).exists());
		assertTrue(service.isCached("http://host/one.mp3"));
	}
}
