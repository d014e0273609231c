/*
 * Tests the bound service's state reporting and the AudioCacheMap rules underneath it: paths,
 * lookups by file name, the cached flag, and listener notifications only on real changes.
 */
package com.jalsavo.musikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.jalsavo.musikoffline.CacheItem.ItemState;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends AudioCacheTestSupport
{
	@Test
	public void boundServiceTellsStateChangesToListenerAndBroadcast() throws Exception
	{
		// startService runs create and the START command first, so the service is fully started
		// before binding.
		AudioCacheService started = startService();
		@SuppressWarnings("unchecked")
		CacheStore service = ((ServiceBinder<AudioCacheService>)started.onBind(new Intent(application, AudioCacheService.class))).getService();
		// The binder must return the very instance that was started, not a copy.
		assertSame(started, service);
		
		List<String> heard = new ArrayList<>();
		service.setListener((fromUri, state) -> heard.add(fromUri + " " + state));
		// Setting a state for a URI the service has never seen creates the item and still counts
		// as a change.
		service.setState("http://host/a.mp3", ItemState.QUEUED);
		// The broadcast carries the state name in STATUS and the URI in FILE.
		Intent broadcast = awaitBroadcast("STATUS_CHANGE");
		assertEquals("QUEUED", broadcast.getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://host/a.mp3", broadcast.getStringExtra(EXTRA + "FILE"));
		service.setState("http://host/b.mp3", ItemState.ERROR);
		broadcast = awaitBroadcast("STATUS_CHANGE");
		assertEquals("ERROR", broadcast.getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://host/b.mp3", broadcast.getStringExtra(EXTRA + "FILE"));
		
		// The listener heard both changes, in call order, alongside the broadcasts.
		assertEquals(List.of("http://host/a.mp3 QUEUED", "http://host/b.mp3 ERROR"), heard);
		// An unknown URI reads as NONE, even after other items exist.
		assertEquals(ItemState.NONE, service.getState("http://host/unknown.mp3"));
	}
	
	@Test
	public void mapCreatesFreshPathsAndFindsItemsByFileName()
	{
		AudioCacheMap map = new AudioCacheMap();
		String first = map.createPath("http://host/music/song.mp3");
		String second = map.createPath("http://host/music/song.mp3");
		// Two calls for the same URI must give different random names.
		assertNotEquals(first, second);
		assertEquals(map.getCacheDirectory(), new File(first).getParent());
		// The extension comes from the URI, "song.mp3" here.
		assertTrue(first.endsWith(".mp3"));
		assertTrue(map.getCacheDirectory().endsWith("MusikOffline"));
		
		map.setPath("http://host/music/song.mp3", first);
		map.setProgress("http://host/music/song.mp3", 40);
		// getItem matches the item by its path's file name, not by its URI.
		assertEquals(40, map.getItem(new File(first).getName()).progress);
		assertEquals(new File(first).getName(), map.getFileName("http://host/music/song.mp3"));
		// A file name with no matching item yields an empty item: NONE state and "" path.
		assertEquals(ItemState.NONE, map.getItem("missing.mp3").state);
		assertEquals("", map.getItem("missing.mp3").path);
	}
	
	@Test
	public void mapCountsOnlyDownloadedItemsAsCachedAndTellsOnlyChanges()
	{
		AudioCacheMap map = new AudioCacheMap();
		List<ItemState> heard = new ArrayList<>();
		map.setListener((fromUri, state) -> heard.add(state));
		
		// This creates the item and notifies DOWNLOADING once.
		map.setItemProgress("http://host/a.ogg", 10, ItemState.DOWNLOADING);
		// Repeating the same state must not notify again, so heard stays one entry long.
		map.setState("http://host/a.ogg", ItemState.DOWNLOADING);
		assertTrue(map.hasItem("http://host/a.ogg"));
		// An item in DOWNLOADING state is known but not cached until setDownloaded(true).
		assertFalse(map.isCached("http://host/a.ogg"));
		map.setDownloaded("http://host/a.ogg", true);
		assertTrue(map.isCached("http://host/a.ogg"));
		// A URI never set is not cached and is not created by asking.
		assertFalse(map.isCached("http://host/b.ogg"));
		assertEquals(List.of(ItemState.DOWNLOADING), heard);
	}
}
