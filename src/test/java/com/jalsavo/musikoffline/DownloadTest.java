/*
 * Tests downloads against a local HTTP server. Each request's path is sent back as the response
 * body, so file contents show which URI filled which file. Paths under /page/ are answered as
 * HTML. The tests cover autoplay pass-through, distinct cache files per URI, rejection of an HTML
 * answer, reuse of an item already cached, and refusal while offline.
 */
package com.jalsavo.musikoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalsavo.musikoffline.CacheItem.ItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DownloadTest extends AudioCacheTestSupport
{
	/** Serves each path's own bytes as audio, and an HTML page for paths in /page/. */
	HttpServer server;
	
	@Before
	public void startServer() throws Exception
	{
		// Binding to port 0 lets the system pick a free loopback port, which uri() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.getBytes(StandardCharsets.UTF_8);
			// The charset parameter checks that FileDownloader compares only the part before ";".
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page/")? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length equals the body, so the client reads exactly the path bytes.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream output = exchange.getResponseBody())
			{
				output.write(body);
			}
		});
		server.start();
	}
	
	@After
	public void stopServer()
	{
		server.stop(0);
	}
	
	String uri(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
	
	/** Asks the service to download a URI and runs the downloader that it starts. */
	Intent download(AudioCacheService service, String fromUri, boolean autoplay)
	{
		// This intent is built directly because send only puts string extras, and AUTOPLAY is a
		// boolean.
		Intent intent = new Intent(ACTION + "DOWNLOAD").
			putExtra(EXTRA + "FROM_URI", fromUri).
			putExtra(EXTRA + "AUTOPLAY", autoplay);
		service.onStartCommand(intent, 0, 1);
		// The item is QUEUED as soon as the command is handled, before any downloader runs.
		assertEquals(ItemState.QUEUED, service.getState(fromUri));
		return runStarted(FileDownloader.class);
	}
	
	@Test
	public void downloadFetchesEachUriIntoItsOwnFile() throws Exception
	{
		AudioCacheService service = startService();
		download(service, uri("/music/one.mp3"), true);
		awaitBroadcast("DOWNLOADING");
		Intent first = awaitBroadcast("DOWNLOADED");
		// AUTOPLAY travels from the request through FileDownloader to the final broadcast
		// unchanged.
		assertTrue(first.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		download(service, uri("/music/two.mp3"), false);
		Intent second = awaitBroadcast("DOWNLOADED");
		assertFalse(second.getBooleanExtra(EXTRA + "AUTOPLAY", true));
		
		String firstPath = service.getFilePath(uri("/music/one.mp3"));
		assertEquals(firstPath, first.getStringExtra(EXTRA + "TO_PATH"));
		// Each URI gets its own file, even though both use the .mp3 extension.
		assertNotEquals(firstPath, service.getFilePath(uri("/music/two.mp3")));
		assertEquals(service.getCacheDirectory(), new File(firstPath).getParent());
		// The file holds the requested path's bytes, proving it came from that URI.
		assertArrayEquals("/music/one.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(firstPath).toPath()));
		assertArrayEquals("/music/two.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(service.getFilePath(uri("/music/two.mp3"))).toPath()));
		assertEquals(ItemState.DOWNLOADED, service.getState(uri("/music/one.mp3")));
		assertTrue(service.isCached(uri("/music/one.mp3")));
		assertTrue(service.isCached(uri("/music/two.mp3")));
	}
	
	@Test
	public void htmlAnswerEndsInErrorWithNoFile() throws Exception
	{
		AudioCacheService service = startService();
		download(service, uri("/page/login.mp3"), false);
		Intent error = awaitBroadcast("ERROR");
		// The service's ERROR broadcast names the URI in FILE, unlike FileDownloader's FROM_URI.
		assertEquals(uri("/page/login.mp3"), error.getStringExtra(EXTRA + "FILE"));
		// The expected text assumes the string resource reads "Unable to download" followed by the
		// URI.
		assertEquals("Unable to download " + uri("/page/login.mp3"), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(ItemState.ERROR, service.getState(uri("/page/login.mp3")));
		assertFalse(service.isCached(uri("/page/login.mp3")));
		// The MIME check rejects the answer before any output file is opened.
		assertFalse(new File(service.getFilePath(uri("/page/login.mp3"))).exists());
	}
	
	@Test
	public void cachedItemIsReadyWithoutNewDownload() throws Exception
	{
		AudioCacheService service = startService();
		download(service, uri("/music/one.mp3"), false);
		awaitBroadcast("DOWNLOADED");
		String path = service.getFilePath(uri("/music/one.mp3"));
		
		send(service, "DOWNLOAD", "FROM_URI", uri("/music/one.mp3"));
		// A second request for a cached URI is answered from the cache and reports its existing
		// path.
		Intent broadcast = awaitBroadcast("ALREADY_IN_CACHE");
		assertEquals(path, broadcast.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(ItemState.READY, service.getState(uri("/music/one.mp3")));
		assertEquals(path, service.getFilePath(uri("/music/one.mp3")));
		// No downloader was started for the cached item.
		assertNull(shadowOf(application).getNextStartedService());
	}
	
	@Test
	public void offlineDownloadStartsNothing()
	{
		AudioCacheService service = startService();
		shadowOf((ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline, download returns false without creating an item or starting a service.
		assertFalse(service.download(uri("/music/one.mp3"), false, false));
		assertFalse(service.hasItem(uri("/music/one.mp3")));
		assertNull(shadowOf(application).getNextStartedService());
	}
}
