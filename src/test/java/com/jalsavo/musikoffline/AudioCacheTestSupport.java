/*
 * Drives AudioCacheService under Robolectric the way the app would. Started services are only
 * recorded, not run, so runStarted takes each recorded intent and runs its worker service by hand.
 * awaitBroadcast then polls the recorded broadcasts in order. Every test extends this class and
 * uses these steps in sequence: start, send, run the started worker, await its broadcast.
 */
package com.jalsavo.musikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Runs {@link AudioCacheService} as its callers do: started with intents, its worker services run
 * from the intents that it starts them with, and its broadcasts read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestSupport
{
	/**
	 * These prefixes are joined with short names, so "START" becomes the full action string.
	 */
	static final String ACTION = "com.jalsavo.musikoffline.AudioCache.action.";
	static final String BROADCAST = "com.jalsavo.musikoffline.AudioCache.broadcast.";
	static final String EXTRA = "com.jalsavo.musikoffline.extra.";
	
	final Application application = RuntimeEnvironment.getApplication();
	
	/** Creates the service and starts it with the START action. */
	AudioCacheService startService()
	{
		// startCommand runs onStartCommand with the START intent, which create alone would not do.
		return Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1).get();
	}
	
	/** Starts the service with an action and its string extras, given as name and value pairs. */
	void send(AudioCacheService service, String action, String... extras)
	{
		Intent intent = new Intent(ACTION + action);
		// Extras come in name and value pairs, so the array length must be even or the index i + 1
		// overruns.
		for (int i = 0; i < extras.length; i += 2)
		{
			intent.putExtra(EXTRA + extras[i], extras[i + 1]);
		}
		service.onStartCommand(intent, 0, 1);
		// Idling the main looper runs any work the command posted before the caller checks the
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Runs the next started service, which must be of the given type, and returns its intent. */
	Intent runStarted(Class<? extends IntentService> type)
	{
		// Robolectric records startService intents rather than running them. This takes the oldest
		// intent not yet taken, so worker services must be run in the order they were started.
		Intent started = shadowOf(application).getNextStartedService();
		assertNotNull("no service started", started);
		assertEquals(type.getName(), started.getComponent().getClassName());
		// Building the service from the recorded intent runs it with the exact extras the service
		// chose.
		Robolectric.buildIntentService(type, started).create().startCommand(0, 1);
		return started;
	}
	
	/** How many of the broadcasts sent have been passed by {@link #awaitBroadcast(String)}. */
	private int seen;
	
	/** Waits for the service's next broadcast of an action, after the last one waited for. */
	Intent awaitBroadcast(String action) throws InterruptedException
	{
		// This polls up to 500 times at 10 ms each, about five seconds, before failing the test.
		for (int wait = 0; wait < 500; wait++)
		{
			// Idling before each check lets posted main-thread work send its broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> sent = shadowOf(application).getBroadcastIntents();
			for (int i = seen; i < sent.size(); i++)
			{
				if ((BROADCAST + action).equals(sent.get(i).getAction()))
				{
					seen = i + 1;
					return sent.get(i);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no broadcast " + action);
	}
}
