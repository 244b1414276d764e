/*
 * Downloads audio files on demand into an in-memory cache map for the chosen cache file. It hands
 * loading, saving, downloading and cross-file updates to separate services, and learns their
 * outcomes through local broadcasts that four inner receivers handle. Callers go through
 * startDownload, deleteItem, cancelDownload and setCurrentFile, directly or as onStartCommand
 * actions. The current map and file name, the pending-download set and the active-download counter
 * are shared by every receiver. The counter keeps the service in the foreground, and when it
 * reaches zero any changed cache is saved. onCreate must run before any broadcast helper, because
 * it creates localBroadcastManager and registers the receivers.
 */
package com.brameto.lagugeishaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.brameto.lagugeishaoffline.AudioCacheMap.CacheListener;
import com.brameto.lagugeishaoffline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
The main service that handles downloading audio on demand.  Should be run as a
foreground service, while it is downloading files.
*/
public class AudioCacheService extends Service implements AudioCacheInterface
{
/**
 * Capacity given to every AudioCacheMap this service creates, including the one replaced in
 * onCreate and the fresh map made by switchToFile.
 */
static final int DEFAULT_CACHE_SIZE      =  1024;
/**
 * Raised once per foreground notification shown by startDownload and lowered by end-of-download
 * broadcasts. When it falls to zero or below it is clamped to 0, a changed cache is saved and
 * foreground state is dropped.
 */
private int activeDownloadCount;    // Counts how many downloads are in progress
/**
 * Source URIs with downloads in flight. Created lazily by addPendingDownload and set back to null
 * when the last entry is removed, so every reader must allow for null, as isPendingDownload does.
 */
private Set<String> pendingDownloads;    // URI's of downloads in progress

/**
 * Cache file a saver is running for, or empty. startSaver refuses a second save of the same name,
 * and the saver receiver handles only broadcasts naming this file.
 */
private String savingFileName;
/**
 * Cache file a loader is running for, or empty. startLoader skips a repeat load of the same name
 * until the loader receiver clears this.
 */
private String loadingFileName;
/**
 * Cache file to load once the running save ends. Each saver outcome starts it and clears it, and
 * startLoader also clears it when it loads that name directly, so it is not loaded twice.
 */
private String queuedFileName = "";
/**
 * Attached to every map that becomes current. It turns a map's delete result into a DELETED
 * broadcast, or into an ERROR broadcast carrying the file path.
 */
private CacheListener cacheMapListener = new CacheListener()
{
	@Override
	public final void onDeleteResult(String key, String filePath, boolean deleted)
	{
		if (deleted)
		{
			broadcastDeleted(key, filePath);
		}
		else
		{
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
		}
	}
};
/**
 * Map used before any cache file is chosen. onCreate replaces it if it is null or the EMPTY
 * sentinel, then attaches the status listener.
 */
private AudioCacheMap currentCacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
private AudioCacheLoaderReceiver loaderReceiver;
private AudioCacheSaverReceiver saverReceiver;
private FileDownloaderReceiver downloaderReceiver;
private AudioCacheUpdaterReceiver updaterReceiver;
/**
 * Together with lastChangeTime, this drives isChangedSinceSave: a save is needed only when a
 * status change is newer than the last confirmed save.
 */
private long lastSaveTime;      // time the cache was last saved
private long lastChangeTime;    // time the cache was last changed
/**
 * Optional extra listener. cacheStatusListener forwards each status change to it after the
 * STATUS_CHANGE broadcast, when it is set.
 */
private StatusListener statusListener;
private NotificationManager notificationManager;
private NotificationCompat.Builder notificationBuilder;
/**
 * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
 */
LocalBroadcastManager localBroadcastManager;
/**
 * Empty means no cache file has been chosen yet. In that case setCurrentFile merges the interim
 * map into the chosen file instead of saving it.
 */
private String currentFileName = "";
/**
 * Static registry of maps by cache file name. startSaver registers a map before starting the
 * saver, which is given only the file name in its intent.
 */
private static Map<String, AudioCacheMap> cacheMapsByName;

/**
Empty constructor which is required and used by Android to start the service.
*/
public AudioCacheService() {}

static int getDefaultCacheSize()
{
	return DEFAULT_CACHE_SIZE;
}

/**
 * Counts one more active download per call. Every call reuses the same notification id, so
 * repeated calls update one notification rather than adding more.
 */
private void showForegroundNotification(Notification notification)
{
	activeDownloadCount++;
	startForeground(R.id.audio_download_notification, notification);
}

/**
 * Null or empty names are ignored. A null map removes the entry for that name. The concurrent map
 * is created on first use.
 */
public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
{
	if (fileName == null || fileName.length() == 0)
	{
		return;
	}
	if (cacheMapsByName == null)
	{
		cacheMapsByName = new ConcurrentHashMap<>();
	}
	if (cacheMap != null)
	{
		cacheMapsByName.put(fileName, cacheMap);
	}
	else
	{
		cacheMapsByName.remove(fileName);
	}
}

/**
 * Returns null for an empty name, for a registry that was never created, or when nothing is
 * registered under the name.
 */
public static AudioCacheMap getCacheMap(String fileName)
{
	if (fileName == null || fileName.length() == 0 ||
		cacheMapsByName == null)
	{
		return null;
	}
	return cacheMapsByName.get(fileName);
}

/**
 * Persists a "notfound_" + fileName flag in the private "AudioCacheService" preferences, so later
 * mergeAndDelete calls skip that file. apply() writes it in the background.
 */
private static void markNotFound(Context context, String fileName)
{
	if (fileName != null && fileName.length() > 0)
	{
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (prefs != null)
		{
			editor = prefs.edit();
		}
		if (editor != null)
		{
			editor.putBoolean("notfound_" + fileName, true);
			editor.apply();
		}
	}
}

/**
 * Starts AudioCacheSaver only for a non-empty name with a map, and not while a save of that same
 * name is running. The map is registered first, so it can be found under the name the saver
 * receives.
 */
private void startSaver(String fileName, AudioCacheMap cacheMap)
{
	if (fileName != null && fileName.length() > 0 &&
		cacheMap != null && !fileName.equals(savingFileName))
	{
		Intent saveCache = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(fileName, cacheMap);
		saveCache.putExtra("com.brameto.lagugeishaoffline.extra.FILENAME", fileName);
		savingFileName = fileName;
    	ContextCompat.startForegroundService(this, saveCache);
	}
}

/**
 * With no map registered under the name, a fresh map becomes current, is registered and gets
 * filled by a loader. The LOADED broadcast later calls this again with merge true, so changes made
 * in the fresh map while loading are merged into whatever the registry then holds. With a
 * registered map, that map gets this service's listeners and becomes current. currentFileName is
 * updated in both cases.
 */
private void switchToFile(String fileName, boolean merge)
{
	AudioCacheMap newMap = getCacheMap(fileName);
	if (newMap == null)
	{
		currentCacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
		currentCacheMap.cacheStatusListener = cacheStatusListener;
		registerCacheMap(fileName, currentCacheMap);
		startLoader(fileName);
	}
	else
	{
		newMap.cacheMapListener = cacheMapListener;
		newMap.cacheStatusListener = cacheStatusListener;
		if (merge && currentCacheMap != null && newMap != currentCacheMap)
		{
			newMap.mergeFrom(currentCacheMap);
		}
		currentCacheMap = newMap;
	}
	currentFileName = fileName;
}

/**
 * Returns false for an empty name or when the flag was never written.
 */
private static boolean isMarkedNotFound(Context context, String fileName)
{
	boolean notFound = false;

	if (fileName != null && fileName.length() > 0)
	{
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			notFound = prefs.getBoolean("notfound_" + fileName, false);
		}
	}
	return notFound;
}

/**
 * Called when the last active download ends and from onDestroy, so the current map is written out
 * only if a status changed after the last confirmed save.
 */
private void saveIfChanged()
{
	if (isChangedSinceSave())
	{
		startSaver(currentFileName, currentCacheMap);
	}
}

/**
Asks the AudioCacheUpdater to mark a downloaded item in another cache file.
*/
private void startCacheUpdater(String audioCacheFileName, String key, String path, Intent source)
{
	// Does nothing unless the file name, key and path are all non-empty. All extras of the source
	// broadcast are copied first, so autoplay extras travel with the update; the file name, key
	// and path then overwrite any copies.
	if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
		key != null && !key.isEmpty() &&
		path != null && !path.isEmpty())
	{
		Intent update = new Intent("com.brameto.lagugeishaoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
			null, getApplicationContext(), AudioCacheUpdater.class);
		if (source != null)
		{
			update.putExtras(source.getExtras());
		}
		update.putExtra("com.brameto.lagugeishaoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
		update.putExtra("com.brameto.lagugeishaoffline.extra.KEY", key);
		update.putExtra("com.brameto.lagugeishaoffline.extra.PATH", path);
		ContextCompat.startForegroundService(this, update);
	}
}

/**
 * Sent by startDownload when the item is already cached, its file exists and overwrite is false,
 * so no download starts.
 */
private void broadcastAlreadyInCache(String fromUri, String toPath)
{
	Intent intent = new Intent();
	intent.setAction("com.brameto.lagugeishaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.FROM_URI", fromUri);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.TO_PATH", toPath);
	localBroadcastManager.sendBroadcast(intent);
}

private void saveCurrentCache()
{
	registerCacheMap(currentFileName, currentCacheMap);
	saveCache(currentFileName);
}

/**
 * Example: a change at 2000 ms after a save at 1500 ms gives true. Both fields start at 0, so the
 * result is false until the first status change.
 */
private boolean isChangedSinceSave()
{
	return (lastChangeTime > lastSaveTime);
}

/**
 * Built once and reused. Each use sets its own content text or progress on the shared builder
 * before build(), so any field not set again keeps its last value. The "audio_cache" channel is
 * created in onCreate on Android O and later.
 */
private NotificationCompat.Builder getNotificationBuilder()
{
	if (notificationBuilder == null)
	{
		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
	}
	return notificationBuilder;
}

/**
 * Always saves currentCacheMap, even when the given name differs from currentFileName.
 */
private void saveCache(String fileName)
{
	startSaver(fileName, currentCacheMap);
}

/**
 * The set ignores duplicates, so a URI added by both startDownload and the DOWNLOADING broadcast
 * is held once.
 */
private void addPendingDownload(String uri)
{
	if (pendingDownloads == null)
	{
		pendingDownloads = new ArraySet<String>();
	}
	pendingDownloads.add(uri);
}

/**
 * Starts AudioCacheLoader unless a load of the same name is already running. Clearing
 * queuedFileName here stops the saver receiver from starting the same load a second time.
 */
final void startLoader(String fileName)
{
	if (fileName != null && fileName.length() > 0 &&
		!fileName.equals(loadingFileName))
	{
    	Intent load = new Intent(this, AudioCacheLoader.class);
    	load.putExtra("com.brameto.lagugeishaoffline.extra.FILENAME", fileName);
    	loadingFileName = fileName;
    	startService(load);
    	if (fileName.equals(queuedFileName))
    	{
    		queuedFileName = "";
    	}
	}
}

/**
 * This setter and the two after it do nothing when no map is current, as after onDestroy.
 */
@Override
public final void setItemProgress(String URI, int progress)
{
	if (currentCacheMap != null)
	{
		currentCacheMap.setProgress(URI, progress);
	}
}

@Override
public final void setItemStatusWithProgress(String URI, int progress, CacheStatus status)
{
	if (currentCacheMap != null)
	{
		currentCacheMap.setStatusWithProgress(URI, progress, status);
	}
}

@Override
public final void setItemStatus(String URI, CacheStatus status)
{
	if (currentCacheMap != null)
	{
		currentCacheMap.setStatus(URI, status);
	}
}

/**
 * Installed on every map that becomes current. It stamps lastChangeTime so a later saveIfChanged
 * writes the cache, broadcasts STATUS_CHANGE, then forwards the change to statusListener.
 */
private StatusListener cacheStatusListener = new StatusListener()
{
	@Override
	public final void onStatusChanged(String URI, CacheStatus status)
	{
		lastChangeTime = System.currentTimeMillis();
		broadcastStatus(URI, status);
		if (statusListener != null)
		{
			statusListener.onStatusChanged(URI, status);
		}
	}
};

final void broadcastDownloaded(String fromUri, String toPath)
{
	Intent intent = new Intent();
	intent.setAction("com.brameto.lagugeishaoffline.AudioCache.broadcast.DOWNLOADED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.FROM_URI", fromUri);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.TO_PATH", toPath);
	localBroadcastManager.sendBroadcast(intent);
}

public final void setItemSaved(String URI, boolean saved)
{
	if (currentCacheMap != null)
	{
		currentCacheMap.setSaved(URI, saved);
	}
}

/**
 * Returns true right away when the URI is already pending. When overwrite is false and the item is
 * cached with its file on disk, the status is set to READY, ALREADY_IN_CACHE is sent and no
 * download runs. A cached entry whose file is gone falls through to a new download. It returns
 * false for a null or empty URI, a missing map or no network.
 */
public final boolean startDownload(String fromSrcUri, boolean overwrite, boolean autoplay, PendingIntent onDownloaded)
{
	if (isPendingDownload(fromSrcUri))
	{
	    return true;
	}
	if (currentCacheMap != null &&
		fromSrcUri != null && fromSrcUri.length()>0)
	{
    	if (!overwrite && currentCacheMap.isItemCached(fromSrcUri))
    	{
			String toPath = currentCacheMap.getItemPath(fromSrcUri);

			File file = new File(toPath);
			if (file.exists())
			{
		    	currentCacheMap.setStatus(fromSrcUri, CacheStatus.READY);
	            broadcastAlreadyInCache(fromSrcUri, toPath);
		    	return true;
			}
    	}
    	if (NetworkUtils.isNetworkAvailable())
    	{
    		// Only a download that starts raises the count; its end broadcast lowers it.
    		Notification noti = getNotificationBuilder()
    			.setContentText("")
    			.build();
    		showForegroundNotification(noti);
    		// QUEUED is set before the downloader starts, which lets cancelDownload reach the item
    		// even before it reports DOWNLOADING.
    		currentCacheMap.setStatus(fromSrcUri, CacheStatus.QUEUED);
        	// Make sure the cache directory exists
        	(new File(currentCacheMap.getDirectory())).mkdirs();

        	// The temp path is recorded in the map only; the downloader is given the final item
        	// path as TO_PATH.
        	String tempFilePath = currentCacheMap.generateTempPath(fromSrcUri);
        	currentCacheMap.setTempPath(fromSrcUri, tempFilePath);

    		Intent download = new Intent(this, FileDownloader.class);
        	download.putExtra("com.brameto.lagugeishaoffline.extra.FROM_URI", fromSrcUri);
    		download.putExtra("com.brameto.lagugeishaoffline.extra.TO_PATH", currentCacheMap.getItemPath(fromSrcUri));
    		download.putExtra("com.brameto.lagugeishaoffline.extra.ACCEPT_HEADER", "audio/*");
    		download.putExtra("com.brameto.lagugeishaoffline.extra.AUTOPLAY", autoplay);
    		// Lets FileDownloaderReceiver tell whether the finished download belongs to the cache
    		// file that is current then, or must be recorded in another file through the updater.
    		download.putExtra("com.brameto.lagugeishaoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
    		download.putExtra("com.brameto.lagugeishaoffline.extra.TIMESTAMP", System.currentTimeMillis());
    		if (onDownloaded != null)
			{
        		download.putExtra("com.brameto.lagugeishaoffline.extra.AUTOPLAY_INTENT", onDownloaded);
        	}
    		download.putExtra("com.brameto.lagugeishaoffline.extra.OVERWRITE", overwrite);
			ArrayList <String> unacceptableTypes = new ArrayList<String>();
			unacceptableTypes.add("text/html");
			download.putStringArrayListExtra("com.brameto.lagugeishaoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
    		startService(download);
    		// Recorded after the service start, so a repeat call for the same URI returns early at
    		// the top.
    		addPendingDownload(fromSrcUri);
    		return true;
    	} // if
	} // if
	return false;
} // startDownload()

public final String getCacheDirectory()
{
	if (currentCacheMap != null)
	{
		return currentCacheMap.getDirectory();
	}
	return "";
}

/**
 * Null-safe: false when the set has not been created or the URI is null.
 */
final boolean isPendingDownload(String originalUri)
{
	return (pendingDownloads != null && originalUri != null && pendingDownloads.contains(originalUri));
}

final void broadcastDeleted(String fromUri, String path)
{
	Intent intent = new Intent();
	intent.setAction("com.brameto.lagugeishaoffline.AudioCache.broadcast.DELETED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.FROM_URI", fromUri);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.TO_PATH", path);
	localBroadcastManager.sendBroadcast(intent);
}
	
/**
 * Same as startDownload with no overwrite, no autoplay and no callback.
 */
public final boolean downloadItem(String URI)
{
	return startDownload(URI, false, false, null);
}

/**
 * Sends a cancel only for items in QUEUED or DOWNLOADING state. The pending set and counter are
 * lowered later, when the downloader's CANCELLED broadcast arrives.
 */
public final void cancelDownload(String URI)
{
	// Cancel FileDownloader
	if (currentCacheMap != null &&
		URI != null && URI.length() > 0)
	{
		CacheStatus status = currentCacheMap.getStatus(URI);
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
		{
    		Intent cancel = new Intent("com.brameto.lagugeishaoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
    		cancel.putExtra("com.brameto.lagugeishaoffline.extra.FROM_URI", URI);
    		cancel.putExtra("com.brameto.lagugeishaoffline.extra.TIMESTAMP", System.currentTimeMillis());
    		cancel.putExtra("com.brameto.lagugeishaoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
    		startService(cancel);
		} // if
	} // if
}

/**
 * Returns true whenever network is available and the item is cached, even when the path is empty
 * or the deletion finishes later. When the file is already gone, the item is marked unsaved and
 * READY at once, with no broadcast.
 */
public final boolean deleteItem(final String URI)
{
	if (currentCacheMap == null ||
		URI == null || URI.length() == 0)
	{
		return false;
	}

    if (NetworkUtils.isNetworkAvailable())
    {
    	if (currentCacheMap.isItemCached(URI))
    	{
			final String toPath = currentCacheMap.getItemPath(URI);
			if (toPath != null && toPath.length() > 0)
			{
            	File file = new File(toPath);
            	if (file.exists())
            	{
        			// The callback runs when the deletion ends. On success the item is marked
        			// unsaved and READY and DELETED is broadcast; otherwise an error message with
        			// the path is sent.
        			new FileDeleter(new FileDeleter.DeleteCallback()
			        {
        				@Override
        				public final void onDeleted(boolean success)
        				{
        					if (success)
        					{
        		            	currentCacheMap.setSaved(URI, false);
        		            	currentCacheMap.setStatus(URI, CacheStatus.READY);
        		            	broadcastDeleted(URI, toPath);
        					}
        					else
        					{
        						broadcastErrorMessage(URI, getString(R.string.unable_to_delete_file, toPath));
        					}
        				}
        			}).execute(toPath);
            	}
            	else
            	{
	            	currentCacheMap.setSaved(URI, false);
	            	currentCacheMap.setStatus(URI, CacheStatus.READY);
            	}
			}
			return true;
    	}
    }
	return false;
}

/**
 * Returns CacheItem.empty() instead of null when no map is current.
 */
public final CacheItem getItem(String URI)
{
	if (currentCacheMap != null)
	{
		return currentCacheMap.getItem(URI);
	}
	return CacheItem.empty();
}

public final boolean hasItem(String URI)
{
	if (currentCacheMap != null)
	{
		return currentCacheMap.hasItem(URI);
	}
	return false;
}

public final boolean isItemCached(String URI)
{
	if (currentCacheMap != null)
	{
		return currentCacheMap.isItemCached(URI);
	}
	return false;
}

public final String getItemPath(String URI)
{
	if (currentCacheMap != null)
	{
		return currentCacheMap.getItemPath(URI);
	}
	return "";
}

public final String getItemTempPath(String URI)
{
	if (currentCacheMap != null)
	{
		return currentCacheMap.getItemTempPath(URI);
	}
	return "";
}

final void broadcastLoaded(String fileName)
{
	Intent intent = new Intent();
	intent.setAction("com.brameto.lagugeishaoffline.AudioCache.broadcast.LOADED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.FILENAME", fileName);
	localBroadcastManager.sendBroadcast(intent);
}

/**
 * FILE is left empty here, which tells this generic error apart from broadcastErrorMessage, which
 * names the URI.
 */
final void broadcastError()
{
	Intent intent = new Intent();
	intent.setAction("com.brameto.lagugeishaoffline.AudioCache.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.FILE", "");
	localBroadcastManager.sendBroadcast(intent);
}

final void broadcastErrorMessage(String originalUri, String message)
{
	Intent intent = new Intent();
	intent.setAction("com.brameto.lagugeishaoffline.AudioCache.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.ERROR_MESSAGE", message);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.FILE", originalUri);
	localBroadcastManager.sendBroadcast(intent);
}

private void broadcastStatus(String originalUri, CacheStatus status)
{
	Intent intent = new Intent();
	intent.setAction("com.brameto.lagugeishaoffline.AudioCache.broadcast.STATUS_CHANGE");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// The status travels as its enum constant name, so receivers must parse it with the same enum.
	intent.putExtra("com.brameto.lagugeishaoffline.extra.STATUS", status.name());
	intent.putExtra("com.brameto.lagugeishaoffline.extra.FILE", originalUri);
	localBroadcastManager.sendBroadcast(intent);
}

private void broadcastDownloading(String fromUri, String toPath)
{
	Intent intent = new Intent();
	intent.setAction("com.brameto.lagugeishaoffline.AudioCache.broadcast.DOWNLOADING");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.FROM_URI", fromUri);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.TO_PATH", toPath);
	localBroadcastManager.sendBroadcast(intent);
}

private void broadcastSaved(String fileName)
{
	Intent intent = new Intent();
	intent.setAction("com.brameto.lagugeishaoffline.AudioCache.broadcast.SAVED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.FILENAME", fileName);
	localBroadcastManager.sendBroadcast(intent);
}

final void broadcastCancelled(String fileName)
{
	Intent intent = new Intent();
	intent.setAction("com.brameto.lagugeishaoffline.AudioCache.broadcast.CANCELLED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.brameto.lagugeishaoffline.extra.FILENAME", fileName);
	localBroadcastManager.sendBroadcast(intent);
}

/**
 * Cases: the same file returns at once. With no file chosen yet, it switches with merge, so items
 * gathered before a file was chosen are kept. Otherwise the current map is saved under the old
 * name, then it switches without merge. fileName must be non-null, since length() is called on it
 * directly.
 */
public final void setCurrentFile(String fileName)
{
	if (fileName.length() > 0)
	{
		if (currentCacheMap != null)
		{
			if (fileName.equals(currentFileName))
			{
				return;
			}
			if (currentFileName == null || currentFileName.length() <= 0)
			{
				switchToFile(fileName, true);
				return;
			}
			saveCurrentCache();
		}
		switchToFile(fileName, false);
	}
}

/**
 * Starts a loader flagged MERGE_AND_DELETE, whose result the loader receiver folds into the
 * current cache. Skipped for an empty name, a file marked not found, or the current file.
 */
public final void mergeAndDelete(String fileName)
{
	if (fileName.length() > 0 &&
		!isMarkedNotFound(this, fileName) &&
		!fileName.equals(currentFileName))
	{
		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("com.brameto.lagugeishaoffline.extra.FILENAME", fileName);
		loader.putExtra("com.brameto.lagugeishaoffline.extra.MERGE_AND_DELETE", true);
		startService(loader);
	}
}

/**
 * Handles only broadcasts for the file in savingFileName. Every outcome clears savingFileName and
 * starts any queued load. Only SAVED records lastSaveTime, so after a cancelled or failed save
 * isChangedSinceSave stays true.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.brameto.lagugeishaoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			final String fileName =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME");
			if (fileName != null && fileName.equals(savingFileName))
			{
				lastSaveTime = System.currentTimeMillis();
				broadcastSaved(fileName);
				savingFileName = "";
				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}
		}
		else if ("com.brameto.lagugeishaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			final String fileName =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME");
			if (fileName != null && fileName.equals(savingFileName))
			{
				broadcastCancelled(fileName);
				savingFileName = "";
				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}
		}
		else if ("com.brameto.lagugeishaoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			final String fileName =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME");
			if (fileName != null && fileName.equals(savingFileName))
			{
				broadcastError();
				savingFileName = "";
				if (queuedFileName != null && queuedFileName.length() > 0)
				{
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}
}

/**
 * Handles loader results. A merge load absorbs another cache file into the current one; a normal
 * load installs the loaded map for the current file; failures of the awaited load become ERROR or
 * CANCELLED broadcasts.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.brameto.lagugeishaoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			final String fileName =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME");
			if (fileName != null && fileName.length() > 0)
			{
				boolean merge =
					intent.getBooleanExtra("com.brameto.lagugeishaoffline.extra.MERGE_AND_DELETE", false);
				if (merge)
				{
					boolean ok = false;

					// The loaded file's map takes in the current entries and becomes current. It
					// is registered under currentFileName so the next save writes the merged data
					// to the current file. The old file is then deleted, flagged not found and
					// dropped from the registry.
					if (fileName != null && fileName.length() > 0 &&
						!fileName.equals(currentFileName))
					{
						AudioCacheMap newMap = getCacheMap(fileName);
						if (newMap != null)
						{
							newMap.cacheMapListener = cacheMapListener;
							newMap.cacheStatusListener = cacheStatusListener;
							if (newMap != currentCacheMap && currentCacheMap != null)
							{
								newMap.mergeFrom(currentCacheMap);
							}
							currentCacheMap = newMap;
							registerCacheMap(currentFileName, currentCacheMap);
							final File oldFile =
								AudioCacheService.this.getFileStreamPath(fileName);
							final String path = oldFile.getAbsolutePath();
							if (oldFile.exists())
							{
								new FileDeleter(new FileDeleter.DeleteCallback()
								{
									@Override
									public final void onDeleted(boolean success)
									{
									}
								}).execute(path);
							}
							// Flagging the file stops mergeAndDelete from loading it again, even
							// if the background deletion fails.
							markNotFound(AudioCacheService.this, fileName);
							if (fileName != null && fileName.length() > 0 &&
								cacheMapsByName != null)
							{
								cacheMapsByName.remove(fileName);
							}
							ok = true;
						}
					}
					if (ok)
					{
						// Marks the cache changed so the merged entries are written by the next
						// saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				}
				else
				{
					// A normal LOADED for a file other than the current one is ignored, as when
					// the user switched files while it loaded.
					if (fileName.equals(currentFileName))
					{
						switchToFile(fileName, true);
						if (fileName.equals(queuedFileName))
						{
							queuedFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
		}
		else if ("com.brameto.lagugeishaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			final String fileName =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME");
			if (fileName != null && fileName.equals(loadingFileName))
			{
				broadcastCancelled(fileName);
				loadingFileName = "";
			}
		}
		else if ("com.brameto.lagugeishaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
		{
			final String fileName =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME");
			boolean merge =
				intent.getBooleanExtra("com.brameto.lagugeishaoffline.extra.MERGE_AND_DELETE", false);
			// A missing file during a merge is only flagged, so the merge is not tried again.
			// Otherwise an error is sent only for the load being awaited.
			if (merge)
			{
				markNotFound(AudioCacheService.this, fileName);
			}
			else if (fileName != null && fileName.equals(loadingFileName))
			{
				broadcastError();
				loadingFileName = "";
			}
		}
		else if ("com.brameto.lagugeishaoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			final String fileName =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME");
			boolean merge =
				intent.getBooleanExtra("com.brameto.lagugeishaoffline.extra.MERGE_AND_DELETE", false);
			// Errors from a merge load are dropped without any broadcast.
			if (!merge && fileName != null && fileName.equals(loadingFileName))
			{
				broadcastError();
				loadingFileName = "";
			}
		}
	}
}

/**
 * Handles the updater's results for downloads recorded in another cache file. Only SAVED
 * broadcasts DOWNLOADED and fires autoplay. In every branch, a URI still pending is removed and
 * lowers the active count.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.brameto.lagugeishaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
		{
			String fromUri =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.KEY");
			if (fromUri != null && fromUri.length() > 0)
			{
				String toPath =
					intent.getStringExtra("com.brameto.lagugeishaoffline.extra.PATH");
	            boolean playIt =
	            	intent.getBooleanExtra("com.brameto.lagugeishaoffline.extra.AUTOPLAY", false);
	            if (playIt)
	            {
	            	PendingIntent onLoaded =
	            		intent.getParcelableExtra("com.brameto.lagugeishaoffline.extra.AUTOPLAY_INTENT");
	            	if (onLoaded != null)
	            	{
	        			try
	          			{
	        				onLoaded.send();
	        			}
	        			catch (PendingIntent.CanceledException cex)
	        			{
	        			    // Don't bother playing the file,
	        			    // since PendingIntent has been canceled.
	        			}
	            	}
	            } // if
	            
	            // Example: a download whose URI is not in the current map stays pending through
	            // the downloader's DOWNLOADED broadcast. Its updater SAVED then removes it; with
	            // count 1 this brings the count to 0, saves if changed and leaves the foreground.
	            if (isPendingDownload(fromUri))
	            {
					if (pendingDownloads != null)
					{
		            	pendingDownloads.remove(fromUri);
		            	if (pendingDownloads.isEmpty())
		            	{
		            		pendingDownloads = null;
		            	}
					}
		            broadcastDownloaded(fromUri, toPath);
	            	activeDownloadCount--;
	            	if (activeDownloadCount <= 0)
	    			{
	            		activeDownloadCount = 0;
	            		saveIfChanged();
		    			stopForeground(true);
	            	}
				}
	            else
	            {
	            	broadcastDownloaded(fromUri, toPath);
	            }
			}
		}
		else if ("com.brameto.lagugeishaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
		{
			String fromUri =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.KEY");
			if (fromUri != null && fromUri.length() > 0)
			{
	            if (isPendingDownload(fromUri))
	            {
					if (pendingDownloads != null)
					{
		            	pendingDownloads.remove(fromUri);
		            	if (pendingDownloads.isEmpty())
		            	{
		            		pendingDownloads = null;
		            	}
					}
	            	activeDownloadCount--;
	            	if (activeDownloadCount <= 0)
	    			{
	            		activeDownloadCount = 0;
	            		saveIfChanged();
		    			stopForeground(true);
	            	}
				}
			}
		}
		else if ("com.brameto.lagugeishaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
		{
			String fromUri =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.KEY");
			if (fromUri != null && fromUri.length() > 0)
			{
	            if (isPendingDownload(fromUri))
	            {
					if (pendingDownloads != null)
					{
		            	pendingDownloads.remove(fromUri);
		            	if (pendingDownloads.isEmpty())
		            	{
		            		pendingDownloads = null;
		            	}
					}
	            	activeDownloadCount--;
	            	if (activeDownloadCount <= 0)
	    			{
	            		activeDownloadCount = 0;
	            		saveIfChanged();
		    			stopForeground(true);
	            	}
				}
			}
		}
	}
}

/**
 * current is true when the broadcast's cache file is the current file. Events for other files
 * still act on the current map when it holds the same URI. currentCacheMap must be non-null here;
 * onDestroy unregisters this receiver before nulling it.
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		final String audioFileName =
			intent.getStringExtra("com.brameto.lagugeishaoffline.extra.AUDIO_CACHE_FILENAME");
		boolean current =
			(audioFileName != null && audioFileName.equals(currentFileName));

		if ("com.brameto.lagugeishaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String fromUri =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (current || currentCacheMap.hasItem(fromUri))
				{
					String toPath =
						intent.getStringExtra("com.brameto.lagugeishaoffline.extra.TO_PATH");
					currentCacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
					// Also tracks downloads the service did not start itself; the counter is not
					// raised here.
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
		}
		if ("com.brameto.lagugeishaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String fromUri =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (current || currentCacheMap.hasItem(fromUri))
				{
					String toPath =
						intent.getStringExtra("com.brameto.lagugeishaoffline.extra.TO_PATH");
					currentCacheMap.setSaved(fromUri, true);
					currentCacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
		            boolean playIt =
	            		intent.getBooleanExtra("com.brameto.lagugeishaoffline.extra.AUTOPLAY", false);
		            if (playIt)
		            {
			        	PendingIntent onLoaded =
			        		intent.getParcelableExtra("com.brameto.lagugeishaoffline.extra.AUTOPLAY_INTENT");
			        	if (onLoaded != null)
			        	{
		        			try
		          			{
		        				onLoaded.send();
		        			}
		        			catch (PendingIntent.CanceledException cex)
		        			{
		        			    // Don't bother playing the file,
		        			    // since PendingIntent has been canceled.
		        			}
			        	}
		            } // if
					// Counts as pending for the current file even when the URI is not in the set,
					// so the active count is still lowered.
					boolean isPending = current ||
						isPendingDownload(fromUri);
					if (pendingDownloads != null)
					{
		            	pendingDownloads.remove(fromUri);
		            	if (pendingDownloads.isEmpty())
		            	{
		            		pendingDownloads = null;
		            	}
					}
		            broadcastDownloaded(fromUri, toPath);
		            if (isPending)
		            {
		            	activeDownloadCount--;
		            	if (activeDownloadCount <= 0)
		    			{
		            		activeDownloadCount = 0;
		            		saveIfChanged();
		    				stopForeground(true);
		            	}
		            }
				}
	            // For another cache file the updater records the item. If the current map also
	            // held the URI, it was already removed from the pending set above, so the
	            // updater's SAVED only broadcasts and does not lower the count again.
	            if (!current)
	            {
					String toPath =
						intent.getStringExtra("com.brameto.lagugeishaoffline.extra.TO_PATH");
					// The download belongs to another cache file, so let the updater record it
					startCacheUpdater(audioFileName, fromUri, toPath, intent);
	            }
			}
		}
		else if ("com.brameto.lagugeishaoffline.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String fromUri =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (current || currentCacheMap.hasItem(fromUri))
				{
					long progress =
						intent.getLongExtra("com.brameto.lagugeishaoffline.extra.PROGRESS_BYTES", 0L);
					long max =
						intent.getLongExtra("com.brameto.lagugeishaoffline.extra.TOTAL_BYTES", 0L);
					String toPath =
						intent.getStringExtra("com.brameto.lagugeishaoffline.extra.TO_PATH");
					// Shows only the last path segment: "/cache/a/song.mp3" gives "song.mp3". A
					// backslash is tried when there is no slash, and a path with neither is shown
					// whole.
					String fileName = "";
					if (toPath != null)
					{
						int index = toPath.lastIndexOf('/');
						if (index < 0)
						{
							index = toPath.lastIndexOf('\\');
						}
						if (index >= 0)
						{
							fileName = toPath.substring(index + 1);
						}
						else
						{
							fileName = toPath;
						}
						
					}
			        // Missing byte extras default to 0. The progress update reuses the foreground
			        // notification's id, so it replaces that notification.
			        Notification noti = getNotificationBuilder()
        		        .setContentText(fileName)
						.setProgress((int) max, (int) progress, false)
        		        .build();
			        notificationManager.notify(R.id.audio_download_notification, noti);
				}
			}
		}
		else if ("com.brameto.lagugeishaoffline.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUri =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (current || currentCacheMap.hasItem(fromUri))
				{
	            	currentCacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
					// current, or the URI being in the pending set, decides whether this
					// cancellation lowers the active count.
					boolean isPending = current ||
						isPendingDownload(fromUri);
					if (isPending)
					{
						if (pendingDownloads != null)
						{
		            		pendingDownloads.remove(fromUri);
		            		if (pendingDownloads.isEmpty())
		            		{
		            			pendingDownloads = null;
		            		}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveIfChanged();
				            stopForeground(true);
			        	}
		        	}
	        	}
			}
		}
		else if ("com.brameto.lagugeishaoffline.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUri =
				intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (current || currentCacheMap.hasItem(fromUri))
				{
					// The downloader's message is sent in the ERROR_MESSAGE extra, with the URI in
					// FILE. Without one, the generic error with an empty FILE is sent.
					currentCacheMap.setStatus(fromUri, CacheStatus.ERROR);
					String errorMessage =
						intent.getStringExtra("com.brameto.lagugeishaoffline.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else
					{
						broadcastError();
					}
					boolean isPending = current ||
						isPendingDownload(fromUri);
					if (isPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
				            if (pendingDownloads.isEmpty())
				            {
				            	pendingDownloads = null;
				            }
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} // if
				}
			}
		}
	} // onReceive()
}

/**
 * Each bind returns a new LocalBinder holding this service, for callers that use the public
 * methods directly.
 */
@Override
public IBinder onBind(Intent intent)
{
	return new LocalBinder<AudioCacheService>(this);
}

/**
 * The order matters. NetworkUtils is set up before any network check, the broadcast manager before
 * any receiver or broadcast, and the channel before any notification. Each receiver is registered
 * only if not yet created, and registering it resets the matching saving or loading name.
 */
@Override
public void onCreate()
{
	super.onCreate();
	NetworkUtils.init(this);

	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	notificationManager =
		(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
 
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
        // Register the channel with the system
		NotificationChannel notificationChannel =
	        new NotificationChannel("audio_cache",
	        	getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
		// The channel is kept quiet: hidden on the lock screen, with no badge, lights or
		// vibration, at low importance.
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		notificationChannel.setShowBadge(false);
		notificationChannel.enableLights(false);
		notificationChannel.enableVibration(false);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	// Replaces a missing map or the EMPTY sentinel, so the status listener is never attached to
	// the shared sentinel.
	if (currentCacheMap == null ||
		currentCacheMap == AudioCacheMap.EMPTY)
	{
		currentCacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);
	}
	currentCacheMap.cacheStatusListener = cacheStatusListener;

	if (downloaderReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter("com.brameto.lagugeishaoffline.FileDownloader.broadcast.DOWNLOADED"); // via LocalBroadcast
		intentFilter.addAction("com.brameto.lagugeishaoffline.FileDownloader.broadcast.DOWNLOADING");
		intentFilter.addAction("com.brameto.lagugeishaoffline.FileDownloader.broadcast.PROGRESS");
		intentFilter.addAction("com.brameto.lagugeishaoffline.FileDownloader.broadcast.CANCELLED");
		intentFilter.addAction("com.brameto.lagugeishaoffline.FileDownloader.broadcast.ERROR");
	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		downloaderReceiver = new FileDownloaderReceiver();
		if (downloaderReceiver != null)
		{
			localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
	}

	if (saverReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter("com.brameto.lagugeishaoffline.AudioCacheSaver.broadcast.SAVED"); // via LocalBroadcast
		intentFilter.addAction("com.brameto.lagugeishaoffline.AudioCacheSaver.broadcast.CANCELLED");
		intentFilter.addAction("com.brameto.lagugeishaoffline.AudioCacheSaver.broadcast.ERROR");
	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		saverReceiver = new AudioCacheSaverReceiver();
		if (saverReceiver != null)
		{
			localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
			savingFileName = "";
		}
	}

	if (loaderReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter("com.brameto.lagugeishaoffline.AudioCacheLoader.broadcast.LOADED"); // via LocalBroadcast
		intentFilter.addAction("com.brameto.lagugeishaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		intentFilter.addAction("com.brameto.lagugeishaoffline.AudioCacheLoader.broadcast.CANCELLED");
		intentFilter.addAction("com.brameto.lagugeishaoffline.AudioCacheLoader.broadcast.ERROR");
	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		loaderReceiver = new AudioCacheLoaderReceiver();
		if (loaderReceiver != null)
		{
			localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFileName = "";
		}
	}

	if (updaterReceiver == null)
	{
		IntentFilter intentFilter = new IntentFilter("com.brameto.lagugeishaoffline.AudioCacheUpdater.broadcast.SAVED"); // via LocalBroadcast
		intentFilter.addAction("com.brameto.lagugeishaoffline.AudioCacheUpdater.broadcast.CANCELLED");
		intentFilter.addAction("com.brameto.lagugeishaoffline.AudioCacheUpdater.broadcast.ERROR");
	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		updaterReceiver = new AudioCacheUpdaterReceiver();
		if (updaterReceiver != null)
		{
			localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}
}

/**
 * Receivers are unregistered first, so no broadcast is handled during teardown. saveIfChanged must
 * run before currentCacheMap is nulled. Listeners are detached because the map may stay in the
 * static registry after this service is gone.
 */
@Override
public void onDestroy()
{
	if (downloaderReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;
	}

	if (saverReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(saverReceiver);
		saverReceiver = null;
		savingFileName = "";
	}

	if (loaderReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(loaderReceiver);
		loaderReceiver = null;
		loadingFileName = "";
	}

	if (updaterReceiver != null)
	{
		localBroadcastManager.unregisterReceiver(updaterReceiver);
		updaterReceiver = null;
	}

	saveIfChanged();
	if (currentCacheMap != null)
	{
		currentCacheMap.cacheStatusListener = null;
		currentCacheMap.cacheMapListener = null;
	}
	currentCacheMap = null;

	super.onDestroy();
}

/**
 * Returning true makes Android call onRebind when clients bind again.
 */
@Override
public boolean onUnbind(Intent intent)
{
	return true;
}

@Override
public void onLowMemory()
{
	super.onLowMemory();
}

/**
 * Dispatches on the intent action; START and SET_ITEM do nothing. The intent and its action must
 * be non-null, since getAction().equals is called directly. START_NOT_STICKY means Android does
 * not recreate the service after killing it unless a new start arrives.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	String action = intent.getAction();
	if (action.equals("com.brameto.lagugeishaoffline.AudioCache.action.START"))
	{
	}
	else if (action.equals("com.brameto.lagugeishaoffline.AudioCache.action.SAVE_CACHE"))
	{
		String fileName = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME");
		if (fileName == null || fileName.length() == 0)
		{
			if (currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			} // if
		}
		// Example: with ONLY_IF_CHANGED false it always saves. With it true and lastChangeTime
		// 2000 after lastSaveTime 3000, it skips the save.
		if (!intent.getBooleanExtra("com.brameto.lagugeishaoffline.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
		{
			saveCache(fileName);
		}
	}
	else if (action.equals("com.brameto.lagugeishaoffline.AudioCache.action.LOAD_CACHE"))
	{
		String fileName = intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FILENAME");
		if (fileName == null || fileName.length() == 0)
		{
			if (currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			} // if
		}
		startLoader(fileName);
	}
	else if (action.equals("com.brameto.lagugeishaoffline.AudioCache.action.SET_ITEM"))
	{
	}
	else if (action.equals("com.brameto.lagugeishaoffline.AudioCache.action.DOWNLOAD"))
	{
        PendingIntent onDownloaded =
        	intent.getParcelableExtra("com.brameto.lagugeishaoffline.extra.AUTOPLAY_INTENT");

        // The return value is ignored, so a refused download, such as one with no network, gives
        // no reply to the sender.
        startDownload(intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FROM_URI"),
        	intent.getBooleanExtra("com.brameto.lagugeishaoffline.extra.OVERWRITE", false),
            intent.getBooleanExtra("com.brameto.lagugeishaoffline.extra.AUTOPLAY", false),
            onDownloaded);
	}
	else if (action.equals("com.brameto.lagugeishaoffline.AudioCache.action.DELETE"))
	{
		// Both FROM_URI-based actions pass the URI unchecked; deleteItem itself rejects a null or
		// empty value.
		deleteItem(intent.getStringExtra("com.brameto.lagugeishaoffline.extra.FROM_URI"));
	}
	return Service.START_NOT_STICKY;
}

@Override
public void onTaskRemoved(Intent intent)
{
	super.onTaskRemoved(intent);
} // onTaskRemoved()
} // AudioCacheService
