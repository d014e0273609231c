package com.jalsavo.musikoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.jalsavo.musikoffline.CacheItem.ItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * This service manages audio cache system for MusikOffline. It acts as proxy wrapper for a
 * {@link AudioCacheMap} instance, while performing related tasks with broadcasting mechanism.
 *
 * The functionality of this class is similar to {@link AudioCacheMap}, except the fact that it
 * performs as proxy wrapper around caching system, encapsulating {@link AudioCacheMap} and
 * broadcasting its information through {@link Intent}.
 */
public class AudioCacheService extends Service implements CacheStore
{
	/** The current cache map. */
	CacheStore cache;
	
	/** The main thread handler. */
	private final Handler handler = new Handler();
	
	/** The cache state listener to route event to. */
	private CacheStore.CacheListener listener;
	
	// ================================================================================================
	// VARIABLES DECLARATION
	// ================================================================================================
	
	/** Flag indicating that the cache is being saved. */
	private boolean saving;
	
	/** The filename of the cache data being saved. */
	private String savingFileName;
	
	/** The broadcast receiver for saving cache status. */
	private AudioCacheSaverReceiver saverReceiver;
	
	/** Flag indicating that the cache is being loaded. */
	private boolean loading;
	
	/** The filename of the cache data being loaded. */
	private String loadingFileName;
	
	/** The last cache data filename which is loaded. */
	String loadedFileName = "";
	
	/** The pending cache data filename to be loaded. */
	String pendingLoadFileName = "";
	
	/** The broadcast receiver for loading cache status. */
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/** The broadcast receiver for downloading cache audio file. */
	private FileDownloaderReceiver downloaderReceiver;
	
	// ================================================================================================
	// CACHE MAP
	// ================================================================================================
	
	// region CACHE MAP
	@Override
	public final CacheItem getItem(String fileName)
	{
		return (cache != null)? cache.getItem(fileName) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory()
	{
		return (cache != null)? cache.getCacheDirectory() : "";
	}
	
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if (cache != null) cache.setProgress(fromUri, progress);
	}
	
	@Override
	public final void setItemProgress(String fromUri, int progress, ItemState state)
	{
		if (cache != null) cache.setItemProgress(fromUri, progress, state);
	}
	
	@Override
	public final void setState(String fromUri, ItemState state)
	{
		if (cache != null) cache.setState(fromUri, state);
	}
	
	@Override
	public final void setPath(String fromUri, String toPath)
	{
		if (cache != null) cache.setPath(fromUri, toPath);
	}
	
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded)
	{
		if (cache != null) cache.setDownloaded(fromUri, downloaded);
	}
	
	@Override
	public final boolean hasItem(String fromUri)
	{
		return (cache != null)? cache.hasItem(fromUri) : false;
	}
	
	@Override
	public final boolean isCached(String fromUri)
	{
		return (cache != null)? cache.isCached(fromUri) : false;
	}
	
	@Override
	public final ItemState getState(String fromUri)
	{
		return (cache != null)? cache.getState(fromUri) : ItemState.NONE;
	}
	
	@Override
	public final String getFilePath(String fromUri)
	{
		return (cache != null)? cache.getFilePath(fromUri) : "";
	}
	
	@Override
	public final String getFileName(String fromUri)
	{
		return (cache != null)? cache.getFileName(fromUri) : "";
	}
	
	@Override
	public final String createPath(String fromUri)
	{
		return (cache != null)? cache.createPath(fromUri) : "";
	}
	// endregion CACHE MAP
	
	// ================================================================================================
	// METHODS
	// ================================================================================================
	
	/**
	 * Saves cache data to storage.
	 *
	 * @param fileName The filename to be set as cache data saved file.
	 */
	final void saveCache(String fileName)
	{
		// Requires a non-empty name and a live cache; otherwise nothing is saved and no broadcast
		// is sent. An empty loadedFileName therefore skips the save in onDestroy.
		if (fileName == null || fileName.length() <= 0 || cache == null) return;
		// Only a repeat of the name already being saved is skipped. A different name starts a
		// second save while the first is still running.
		if (fileName.equals(savingFileName))
		{
			// current instance is already saving the same file
			return;
		}
		
		// The cast requires the cache to be an AudioCacheMap, because it travels to the saver as a
		// Parcelable extra.
		Intent start = new Intent(this, AudioCacheSaver.class).
			putExtra("com.jalsavo.musikoffline.extra.AUDIO_CACHE", (AudioCacheMap)cache).
			putExtra("com.jalsavo.musikoffline.extra.FILENAME", fileName);
		// The name must be recorded before the saver starts, because the saver receiver ignores
		// results whose FILENAME differs from savingFileName.
		saving = true;
		savingFileName = fileName;
		startService(start);
	}
	
	/**
	 * Loads cache data from storage.
	 *
	 * @param fileName The filename to be loaded as cache data.
	 */
	final void loadCache(String fileName)
	{
		if (fileName == null || fileName.length() <= 0 || cache == null) return;
		if (fileName.equals(loadingFileName))
		{
			// current instance is already loading the same file
			return;
		}
		if (saving)
		{
			// the load starts when the running save ends
			pendingLoadFileName = fileName;
			return;
		}
		
		Intent start = new Intent(this, AudioCacheLoader.class).
			putExtra("com.jalsavo.musikoffline.extra.FILENAME", fileName);
		loading = true;
		loadingFileName = fileName;
		startService(start);
		// Clearing the pending name here stops the saver receiver from starting this same load
		// again when the current save ends.
		if (fileName.equals(pendingLoadFileName))
		{
			pendingLoadFileName = "";
		}
	}
	
	/**
	 * Deletes a cache item.
	 *
	 * @param fromUri The URI address which identifies an audio cache item.
	 * @return {@code TRUE} if the network is online and the item is cached, in which case its
	 * associated file, if any, is being deleted, {@code FALSE} otherwise.
	 */
	public final boolean deleteItem(final String fromUri)
	{
		// Deleting is allowed only while online and only for a cached item. Otherwise the item is
		// left untouched and false is returned.
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		if (!NetworkChecker.isOnline()) return false;
		if (!cache.isCached(fromUri)) return false;
		
		final String path = cache.getFilePath(fromUri);
		// A cached item with no path has no file to remove, so this counts as success with no
		// state change and no broadcast.
		if (path == null || path.length() <= 0) return true;
		
		final File file = new File(path);
		// If the file is already gone, the item is reset to READY at once and no DELETED broadcast
		// is sent.
		if (!file.exists())
		{
			cache.setDownloaded(fromUri, false);
			cache.setState(fromUri, ItemState.READY);
			return true;
		}
		
		// The state is reset only after the task reports success. On failure the item keeps its
		// downloaded state and an ERROR broadcast carries the URI.
		FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public final void onComplete(boolean deleted)
			{
				if (deleted)
				{
					cache.setDownloaded(fromUri, false);
					cache.setState(fromUri, ItemState.READY);
					
					Intent broadcast = new Intent().
						setAction("com.jalsavo.musikoffline.AudioCache.broadcast.DELETED").
						addCategory(Intent.CATEGORY_DEFAULT).
						putExtra("com.jalsavo.musikoffline.extra.FROM_URI", fromUri).
						putExtra("com.jalsavo.musikoffline.extra.TO_PATH", path);
					
					sendBroadcast(broadcast);
				}
				else
				{
					String message = getString(R.string.unable_to_delete_file, path);
					
					Intent broadcast = new Intent().
						setAction("com.jalsavo.musikoffline.AudioCache.broadcast.ERROR").
						addCategory(Intent.CATEGORY_DEFAULT).
						putExtra("com.jalsavo.musikoffline.extra.ERROR_MESSAGE", message).
						putExtra("com.jalsavo.musikoffline.extra.FILE", fromUri);
					
					sendBroadcast(broadcast);
				}
			}
		});
		fileDeleteTask.execute(path);
		// True means the deletion was started, not that it finished; the outcome arrives through
		// the DELETED or ERROR broadcast.
		return true;
	}
	
	/**
	 * Downloads an audio cache item. Unless {@code overwrite} is set, an audio that is already
	 * cached and whose file exists won't be downloaded again.
	 *
	 * @param fromUri The URI address of an audio cache item which being queued for download.
	 * @param overwrite A flag to determine whether to overwrite or ignore already cached items.
	 * @param autoplay A flag to determine whether to play audio on download complete.
	 * @return {@code TRUE} if {@code fromUri} has valid text length and either the audio is already
	 * in cache or the network is online and the download has been started, {@code FALSE} for any
	 * other case.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		// A download happens when overwrite is set, the item is not cached, or its file is
		// missing. A cached item with an empty path gives new File(""), which does not exist, so
		// it is downloaded again.
		if (
				overwrite ||
				!cache.isCached(fromUri) ||
				!new File(cache.getFilePath(fromUri)).exists()
				)
		{
			// While offline nothing changes and false is returned, even if overwrite was
			// requested.
			if (NetworkChecker.isOnline())
			{
				cache.setState(fromUri, ItemState.QUEUED);
				
				// The cache directory is created before the path is built, so the downloader can
				// write into it.
				File dir = new File(cache.getCacheDirectory());
				dir.mkdirs();
				
				// A fresh path is assigned on every download, and the intent below reads it back
				// from the cache rather than using filePath.
				String filePath = cache.createPath(fromUri);
				cache.setPath(fromUri, filePath);
				
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				
				Intent start = new Intent(this, FileDownloader.class).
					putExtra("com.jalsavo.musikoffline.extra.FROM_URI", fromUri).
					putExtra("com.jalsavo.musikoffline.extra.TO_PATH", cache.getFilePath(fromUri)).
					putExtra("com.jalsavo.musikoffline.extra.ACCEPT_HEADER", "audio/*").
					putExtra("com.jalsavo.musikoffline.extra.AUTOPLAY", autoplay).
					putExtra("com.jalsavo.musikoffline.extra.OVERWRITE", false).
					putStringArrayListExtra(
					"com.jalsavo.musikoffline.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableMimeTypes
				);
				startService(start);
				return true;
			}
		}
		else
		{
			// The file already exists, so the state is set to READY and ALREADY_IN_CACHE is
			// broadcast with the autoplay flag, letting the caller play it at once.
			cache.setState(fromUri, ItemState.READY);
			String filePath = cache.getFilePath(fromUri);
			
			Intent broadcast = new Intent().
				setAction("com.jalsavo.musikoffline.AudioCache.broadcast.ALREADY_IN_CACHE").
				addCategory(Intent.CATEGORY_DEFAULT).
				putExtra("com.jalsavo.musikoffline.extra.FROM_URI", fromUri).
				putExtra("com.jalsavo.musikoffline.extra.TO_PATH", filePath).
				putExtra("com.jalsavo.musikoffline.extra.AUTOPLAY", autoplay);
			
			sendBroadcast(broadcast);
			return true;
		}
		
		return false;
	}
	
	// ================================================================================================
	// BROADCAST
	// ================================================================================================
	
	/**
	 * Broadcasts an error occurred message during transmitting data to broadcast receiver.
	 */
	final void broadcastError()
	{
		// The empty FILE extra separates this generic error from errors that name a URI or carry a
		// message.
		Intent broadcast = new Intent()
			.setAction("com.jalsavo.musikoffline.AudioCache.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.jalsavo.musikoffline.extra.FILE", "");
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * Broadcasts cancelled message to broadcast receiver.
	 *
	 * @param fileName The filename of cache data that its saving or loading process is cancelled.
	 */
	final void broadcastCancelled(String fileName)
	{
		Intent broadcast = new Intent().
			setAction("com.jalsavo.musikoffline.AudioCache.broadcast.CANCELLED").
			addCategory(Intent.CATEGORY_DEFAULT).
			putExtra("com.jalsavo.musikoffline.extra.FILENAME", fileName);
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * Broadcasts downloading status change message to broadcast receiver.
	 *
	 * @param fromUri The URI address of the item which status has been changed.
	 * @param status The current item status.
	 */
	final void broadcastStatusChange(String fromUri, ItemState status)
	{
		// The state is sent by its enum name, so renaming an ItemState constant changes the value
		// receivers see.
		Intent broadcast = new Intent().
			setAction("com.jalsavo.musikoffline.AudioCache.broadcast.STATUS_CHANGE").
			addCategory(Intent.CATEGORY_DEFAULT).
			putExtra("com.jalsavo.musikoffline.extra.STATUS", status.name()).
			putExtra("com.jalsavo.musikoffline.extra.FILE", fromUri);
		
		sendBroadcast(broadcast);
	}
	
	// ================================================================================================
	// RECEIVERS
	// ================================================================================================
	
	/**
	 * This broadcast receiver is intended for catching information related to cache audio file
	 * downloading.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// This branch does not return, so later checks still run; none of them can match this
			// action.
			if ("com.jalsavo.musikoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.jalsavo.musikoffline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				
				// ignore downloads of items unknown to the current cache
				if (!cache.hasItem(fromUri)) return;
				
				final String toPath = intent.getStringExtra("com.jalsavo.musikoffline.extra.TO_PATH");
				cache.setState(fromUri, ItemState.DOWNLOADING);
				
				Intent broadcast = new Intent().
					setAction("com.jalsavo.musikoffline.AudioCache.broadcast.DOWNLOADING").
					addCategory(Intent.CATEGORY_DEFAULT).
					putExtra("com.jalsavo.musikoffline.extra.FROM_URI", fromUri).
					putExtra("com.jalsavo.musikoffline.extra.TO_PATH", toPath);
				
				sendBroadcast(broadcast);
			}
			if ("com.jalsavo.musikoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.jalsavo.musikoffline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				
				if (!cache.hasItem(fromUri)) return;
				
				final String toPath = intent.getStringExtra("com.jalsavo.musikoffline.extra.TO_PATH");
				// The downloaded flag is set before the state, so anything reacting to the
				// DOWNLOADED state already sees the item as downloaded.
				cache.setDownloaded(fromUri, true);
				cache.setState(fromUri, ItemState.DOWNLOADED);
				
				final boolean autoplay = intent.getBooleanExtra("com.jalsavo.musikoffline.extra.AUTOPLAY", false);
				
				Intent broadcast = new Intent().
					setAction("com.jalsavo.musikoffline.AudioCache.broadcast.DOWNLOADED").
					addCategory(Intent.CATEGORY_DEFAULT).
					putExtra("com.jalsavo.musikoffline.extra.FROM_URI", fromUri).
					putExtra("com.jalsavo.musikoffline.extra.TO_PATH", toPath).
					putExtra("com.jalsavo.musikoffline.extra.AUTOPLAY", autoplay);
				
				sendBroadcast(broadcast);
				return;
			}
			if ("com.jalsavo.musikoffline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.jalsavo.musikoffline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				
				if (!cache.hasItem(fromUri)) return;
				
				cache.setState(fromUri, ItemState.CANCELLED);
				return;
			}
			if ("com.jalsavo.musikoffline.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.jalsavo.musikoffline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				
				if (!cache.hasItem(fromUri)) return;
				
				cache.setState(fromUri, ItemState.ERROR);
				final String errorMessage = intent.getStringExtra("com.jalsavo.musikoffline.extra.ERROR_MESSAGE");
				// Without a message this falls back to the generic error broadcast, which carries
				// an empty FILE.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Intent broadcast = new Intent().
						setAction("com.jalsavo.musikoffline.AudioCache.broadcast.ERROR").
						addCategory(Intent.CATEGORY_DEFAULT).
						putExtra("com.jalsavo.musikoffline.extra.ERROR_MESSAGE", errorMessage).
						putExtra("com.jalsavo.musikoffline.extra.FILE", fromUri);
					
					sendBroadcast(broadcast);
				}
				else
				{
					broadcastError();
				}
			}
		}
	}
	
	/**
	 * This broadcast receiver is intended for catching information related to cache data loading.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.jalsavo.musikoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.jalsavo.musikoffline.extra.FILENAME");
				// Only the result of the load started last is accepted; results for any other file
				// name are ignored.
				if (fileName == null || !fileName.equals(loadingFileName)) return;
				
				loadedFileName = fileName;
				// The loaded map replaces the current cache object outright. Its listener is
				// attached again below, because only the outer listener field carries over.
				cache = (AudioCacheMap)intent.getParcelableExtra("com.jalsavo.musikoffline.extra.AUDIO_CACHE");
				if (fileName.equals(pendingLoadFileName))
				{
					pendingLoadFileName = "";
				}
				
				cache.setListener(new CacheStore.CacheListener()
				{
					@Override
					public final void onStateChanged(final String fromUri, final ItemState state)
					{
						broadcastStatusChange(fromUri, state);
						if (listener != null) listener.onStateChanged(fromUri, state);
					}
				});
				
				Intent broadcast = new Intent().
					setAction("com.jalsavo.musikoffline.AudioCache.broadcast.LOADED").
					addCategory(Intent.CATEGORY_DEFAULT).
					putExtra("com.jalsavo.musikoffline.extra.FILENAME", fileName);
				
				sendBroadcast(broadcast);
				loading = false;
				loadingFileName = "";
				return;
			}
			if ("com.jalsavo.musikoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.jalsavo.musikoffline.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName)) return;
				
				broadcastCancelled(fileName);
				loading = false;
				loadingFileName = "";
				return;
			}
			if ("com.jalsavo.musikoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra("com.jalsavo.musikoffline.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName)) return;
				
				broadcastError();
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * This broadcast receiver is intended for catching information related to saving cached data of
	 * audio files. Once saving ends, a pending cache data load, if any, is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.jalsavo.musikoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.jalsavo.musikoffline.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				
				Intent broadcast = new Intent().
					setAction("com.jalsavo.musikoffline.AudioCache.broadcast.SAVED").
					addCategory(Intent.CATEGORY_DEFAULT).
					putExtra("com.jalsavo.musikoffline.extra.FILENAME", fileName);
				
				sendBroadcast(broadcast);
				saving = false;
				savingFileName = "";
				// Every way a save can end (saved, cancelled or error) starts the pending load, so
				// a load never runs over a save in progress.
				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}
				return;
			}
			if ("com.jalsavo.musikoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.jalsavo.musikoffline.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				
				broadcastCancelled(fileName);
				saving = false;
				savingFileName = "";
				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}
				return;
			}
			if ("com.jalsavo.musikoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra("com.jalsavo.musikoffline.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				
				broadcastError();
				saving = false;
				savingFileName = "";
				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					loadCache(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
		}
	}
	
	// ================================================================================================
	// OVERRIDDEN SERVICE METHODS
	// ================================================================================================
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service instance.
		return (new ServiceBinder<>(this));
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again, instead of
		// onBind.
		return true;
	}
	
	@Override
	public void onCreate()
	{
		NetworkChecker.setContext(this);
		// An existing cache is kept across creation; only a missing or shared empty cache is
		// replaced by a new map.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{
			cache = new AudioCacheMap();
		}
		// Every state change is broadcast and also forwarded to the listener set through
		// setListener, if there is one.
		cache.setListener(new CacheStore.CacheListener()
		{
			@Override
			public final void onStateChanged(final String fromUri, final ItemState state)
			{
				broadcastStatusChange(fromUri, state);
				if (listener != null) listener.onStateChanged(fromUri, state);
			}
		});
		
		// Each receiver is registered only once; the save and load flags are reset only when their
		// receiver is newly registered.
		if (downloaderReceiver == null)
		{
			final IntentFilter downloaderFilter = new IntentFilter("com.jalsavo.musikoffline.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.jalsavo.musikoffline.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.jalsavo.musikoffline.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.jalsavo.musikoffline.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerLocalReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		
		if (saverReceiver == null)
		{
			final IntentFilter saverFilter = new IntentFilter("com.jalsavo.musikoffline.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.jalsavo.musikoffline.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.jalsavo.musikoffline.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerLocalReceiver(saverReceiver, saverFilter);
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			final IntentFilter loaderFilter = new IntentFilter("com.jalsavo.musikoffline.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.jalsavo.musikoffline.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.jalsavo.musikoffline.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerLocalReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * Registers a receiver for broadcasts sent from within this application only.
	 *
	 * @param receiver The broadcast receiver to register.
	 * @param filter The intent filter of the receiver.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before the final save, so this instance never receives
		// that save's result.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			// savingFileName is cleared first so the save below is not skipped as a repeat of a
			// save already running.
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
			loading = false;
			loadingFileName = "";
		}
		// This must run before the cache is cleared, because saveCache returns early when the
		// cache is null. It writes back to the file last loaded; if nothing was loaded, nothing is
		// saved.
		saveCache(loadedFileName);
		if (cache != null)
		{
			cache.setListener(null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every action returns START_NOT_STICKY, so the system does not recreate the service after
		// killing it unless a start is still pending.
		final String action = intent.getAction();
		if (action.equals("com.jalsavo.musikoffline.AudioCache.action.START"))
		{
			return Service.START_NOT_STICKY;
		}
		else if (action.equals("com.jalsavo.musikoffline.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.jalsavo.musikoffline.extra.FILENAME");
			// A missing or empty name falls back to the default cache file, and the load branch
			// uses the same default.
			if (fileName == null || fileName.length() == 0)
			{
				fileName = "com.jalsavo.musikoffline_cache.dat";
			}
			
			saveCache(fileName);
			return Service.START_NOT_STICKY;
		}
		else if (action.equals("com.jalsavo.musikoffline.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.jalsavo.musikoffline.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				fileName = "com.jalsavo.musikoffline_cache.dat";
			}
			
			loadCache(fileName);
			return Service.START_NOT_STICKY;
		}
		else if (action.equals("com.jalsavo.musikoffline.AudioCache.action.SET_ITEM"))
		{
			return Service.START_NOT_STICKY;
		}
		else if (action.equals("com.jalsavo.musikoffline.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.jalsavo.musikoffline.extra.FROM_URI");
			
			boolean overwrite = intent.getBooleanExtra("com.jalsavo.musikoffline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.jalsavo.musikoffline.extra.AUTOPLAY", false);
			
			download(fromUri, overwrite, autoplay);
			return Service.START_NOT_STICKY;
		}
		else if (action.equals("com.jalsavo.musikoffline.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.jalsavo.musikoffline.extra.FROM_URI");
			deleteItem(fromUri);
			return Service.START_NOT_STICKY;
		}
		
		return Service.START_NOT_STICKY;
	}
}
