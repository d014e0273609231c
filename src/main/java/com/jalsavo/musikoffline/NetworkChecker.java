/*
 * Answers whether there is a connected active network, using an application context stored once in
 * a static field. setContext must run before isOnline; until then the field is null.
 */
package com.jalsavo.musikoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network is online, from the system's connectivity.
 */
public final class NetworkChecker
{
	/** The application context to reach the system's connectivity through. */
	private static Context context;
	
	private NetworkChecker()
	{
	}
	
	/**
	 * Sets the context to reach the system's connectivity through.
	 *
	 * @param context Any context of the application.
	 */
	static void setContext(Context context)
	{
		// Only the application context is stored, so the static field never keeps an Activity
		// alive.
		NetworkChecker.context = context.getApplicationContext();
	}
	
	/**
	 * @return {@code TRUE} if the active network is connected, {@code FALSE} otherwise.
	 */
	public static boolean isOnline()
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// offline.
		return info != null && info.isConnected();
	}
}
