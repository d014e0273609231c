/*
 * Tests saving and loading the cache file through the service. The service starts AudioCacheSaver
 * or AudioCacheLoader for each request, and these tests run the worker and wait for its broadcast.
 * Covered cases: the default file name, saving on destroy, a load that waits for a pending save,
 * and both workers failing when a directory occupies the file path.
 */
package com.jalsavo.musikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.jalsavo.musikoffline.CacheItem.ItemState;

import org.junit.Test;

public class CacheFileTest extends AudioCacheTestSupport
{
	/** Starts a service and loads the cache file of that name, or the default file for none. */
	AudioCacheService loaded(String... fileName) throws Exception
	{
		AudioCacheService service = startService();
		// With no name given, no FILENAME extra is sent, so the service must use its default name.
		send(service, "LOAD_CACHE", fileName.length > 0? new String[] { "FILENAME", fileName[0] } : new String[0]);
		runStarted(AudioCacheLoader.class);
		// Waiting for LOADED ensures the loaded map is in place before the test goes on.
		awaitBroadcast("LOADED");
		return service;
	}
	
	/** Sets two items through the service: one downloaded, one in error. */
	void setItems(AudioCacheService service)
	{
		// one.mp3 is set up as fully cached, while two.ogg has a path but is in ERROR and never
		// downloaded.
		service.setPath("http://host/one.mp3", "/cache/one.mp3");
		service.setDownloaded("http://host/one.mp3", true);
		service.setState("http://host/one.mp3", ItemState.DOWNLOADED);
		service.setPath("http://host/two.ogg", "/cache/two.ogg");
		service.setState("http://host/two.ogg", ItemState.ERROR);
	}
	
	/** Checks the two items that {@link #setItems(AudioCacheService)} sets. */
	void assertItems(AudioCacheService service)
	{
		assertEquals("/cache/one.mp3", service.getFilePath("http://host/one.mp3"));
		assertTrue(service.isCached("http://host/one.mp3"));
		assertEquals(ItemState.DOWNLOADED, service.getState("http://host/one.mp3"));
		assertEquals("/cache/two.ogg", service.getFilePath("http://host/two.ogg"));
		assertFalse(service.isCached("http://host/two.ogg"));
		assertEquals(ItemState.ERROR, service.getState("http://host/two.ogg"));
	}
	
	@Test
	public void saveWritesTheNamedFile() throws Exception
	{
		AudioCacheService service = startService();
		setItems(service);
		send(service, "SAVE_CACHE", "FILENAME", "songs.dat");
		runStarted(AudioCacheSaver.class);
		assertEquals("songs.dat", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// A non-empty file shows the marshalled parcel was actually written.
		assertTrue(application.getFileStreamPath("songs.dat").length() > 0);
	}
	
	@Test
	public void loadGivesTheSavedItemsAndKeepsBroadcasting() throws Exception
	{
		AudioCacheService first = loaded();
		// The service records the default file it loaded from, which later saves on destroy reuse.
		assertEquals("com.jalsavo.musikoffline_cache.dat", first.loadedFileName);
		setItems(first);
		send(first, "SAVE_CACHE", "FILENAME", "songs.dat");
		runStarted(AudioCacheSaver.class);
		awaitBroadcast("SAVED");
		
		// The second service starts empty, so its items can only come from songs.dat.
		AudioCacheService second = loaded("songs.dat");
		assertItems(second);
		// A map read from a parcel carries no listener, so this checks that the loaded cache still
		// reports state changes by broadcast.
		second.setState("http://host/two.ogg", ItemState.QUEUED);
		assertEquals("QUEUED", awaitBroadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
	}
	
	@Test
	public void destroySavesToTheLoadedFile() throws Exception
	{
		AudioCacheService first = loaded();
		setItems(first);
		// Destroying the service starts a save to the file it loaded, the default one here.
		first.onDestroy();
		runStarted(AudioCacheSaver.class);
		
		// Loading the default file again in a new service must return the items saved on destroy.
		assertItems(loaded());
	}
	
	@Test
	public void loadAskedWhileSavingStartsWhenTheSaveEnds() throws Exception
	{
		AudioCacheService service = startService();
		setItems(service);
		send(service, "SAVE_CACHE", "FILENAME", "songs.dat");
		send(service, "LOAD_CACHE", "FILENAME", "songs.dat");
		// Only the saver has been started; the load is held back until the save ends.
		assertEquals(1, shadowOf(application).getAllStartedServices().size());
		runStarted(AudioCacheSaver.class);
		awaitBroadcast("SAVED");
		// The held-back load starts with the same file name once SAVED arrives.
		assertEquals("songs.dat", runStarted(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
		awaitBroadcast("LOADED");
		// The items come back into the same service that saved them.
		assertItems(service);
	}
	
	@Test
	public void unwritableOrUnreadableFileGivesError() throws Exception
	{
		AudioCacheService service = startService();
		// a folder stands where the file should be
		application.getFileStreamPath("songs.dat").mkdirs();
		send(service, "SAVE_CACHE", "FILENAME", "songs.dat");
		runStarted(AudioCacheSaver.class);
		awaitBroadcast("ERROR");
		
		send(service, "LOAD_CACHE", "FILENAME", "songs.dat");
		runStarted(AudioCacheLoader.class);
		awaitBroadcast("ERROR");
		// A failed load leaves the recorded file name empty, so no later save is aimed at it.
		assertEquals("", service.loadedFileName);
	}
}
