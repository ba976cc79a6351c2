package com.valtavel.ssalmy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.valtavel.ssalmy.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * The Audio Cache Service tracks file download operations for the Audio Cache objects.
 * <p>
 * Inside the service, a copy of Audio Cache is kept. It is saved to and loaded from the file
 * system on request.
 * </p><p>
 * The service:<ol>
 * <li>Registers broadcast receivers for the File Downloader, Cache Saver and Cache Loader
 *     operation status changes.</li>
 * <li>Starts the Audio Cache Saver operation when the service is destroyed or before loading a
 *     different Cache.</li>
 * <li>Starts the File Downloader when an item is requested to be downloaded or immediately
 *     broadcasts an already-in-cache message when the file is already in the cache and exists
 *     in the saved location.</li>
 * <li>Broadcasts a message when the status changes.<br>
 *     Every time the status changes, calls the listener passed through setListener.</li></ol>
 * </p>
 */
public class AudioCacheService extends Service implements CacheHandle {
    /** The filename of the currently loaded cache. */
    private String loadedFileName = "";
    /**
     * The filename that should be loaded after the current save task completes.
     * Initialized to an empty string, which indicates it is not set.
     */
    private String deferredLoadFile = "";
    /** The container for persisted downloads. */
    private CacheHandle cache = new AudioCacheMap();
    /** The receiver for the saver's broadcasts. */
    private AudioCacheSaverReceiver saverReceiver;
    /** The receiver for the loader's broadcasts. */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** The receiver for the downloader's broadcasts. */
    private FileDownloaderReceiver downloaderReceiver;
    /** Whether a save is in progress. */
    private boolean isSaving;
    /** The name of the save file in progress. */
    private String pendingSaveFile;
    /** Whether a load is in progress. */
    private boolean isLoading;
    /** The name of the load file in process. */
    private String loadingFileName;
    /** Handler on the main thread. */
    private final Handler handler = new Handler();
    /**
     * The external Cache Listener for this service. Fires every time the status of the cache
     * changes.
     */
    private CacheHandle.Listener cacheListener;

    /**
     * The Cache Saver Broadcast Receiver listens for the {@link AudioCacheSaver} events
     * {@code saved, cancelled} or {@code error} and transmits them to the client.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();
	    if("com.valtavel.ssalmy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
		final String saveFile = intent.getStringExtra("com.valtavel.ssalmy.extra.FILENAME");
		// Only the result of the most recently requested save is acted on. saveCache overwrites
		// pendingSaveFile, so a result for an earlier file name is ignored here.
		if(saveFile != null && saveFile.equals(pendingSaveFile)) {
		    broadcastSaved(saveFile);
		    isSaving = false;
		    pendingSaveFile = "";
		    // The deferred load starts whether the save succeeded, was cancelled or failed, so a
		    // save problem never blocks switching caches.
		    if(deferredLoadFile != null && deferredLoadFile.length() > 0) {
			loadCache(deferredLoadFile); // starts task
			// loadCache already clears deferredLoadFile when it starts this name. This reset also
			// covers the case where loadCache declined, such as when that file was already
			// loading.
			deferredLoadFile = ""; // reset
		    }
		}
	    } else if("com.valtavel.ssalmy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
		final String saveFile = intent.getStringExtra("com.valtavel.ssalmy.extra.FILENAME");
		if(saveFile != null && saveFile.equals(pendingSaveFile)) {
		    broadcastCancelled(saveFile);
		    isSaving = false;
		    pendingSaveFile = "";
		    if(deferredLoadFile != null && deferredLoadFile.length() > 0) {
			loadCache(deferredLoadFile); // starts task
			deferredLoadFile = ""; // reset
		    }
		}
	    } else if("com.valtavel.ssalmy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
		final String saveFile = intent.getStringExtra("com.valtavel.ssalmy.extra.FILENAME");
		if(saveFile != null && saveFile.equals(pendingSaveFile)) {
		    broadcastError();
		    isSaving = false;
		    pendingSaveFile = "";
		    if(deferredLoadFile != null && deferredLoadFile.length() > 0) {
			loadCache(deferredLoadFile); // starts task
			deferredLoadFile = ""; // reset
		    }
		}
	    }
	}
    }

    /**
     * This Broadcast Receiver listens for events from the Cache Loader and handles them
     * appropriately and sends them over to the client as well.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();
	    if("com.valtavel.ssalmy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
		final String loadFile = intent.getStringExtra("com.valtavel.ssalmy.extra.FILENAME");
		// Results for any file other than the one last passed to loadCache are ignored, so only
		// the newest load can replace the cache.
		if(loadFile != null && loadFile.equals(loadingFileName)) {
		    loadedFileName = loadFile;
		    // The loaded map replaces the current one as a whole, so the listener attached in
		    // onCreate is not on it and is set again below. Changes in the previous map are kept
		    // only if a save was started first, as selectFile arranges.
		    cache = (AudioCacheMap) intent.getParcelableExtra("com.valtavel.ssalmy.extra.AUDIO_CACHE");
		    if(loadFile.equals(deferredLoadFile))
			deferredLoadFile = ""; // reset
		    cache.setListener(new CacheHandle.Listener() {
			@Override
			public void onStatusChanged(String fromUri, final CacheItem.Status status) {
			    // send the message outside the service
			    broadcastStatusChange(fromUri, status);
			    // call the handle if it was registered
			    if(cacheListener != null)
				cacheListener.onStatusChanged(fromUri, status);
			}
		    });
		    // broadcast success and clear the loading state
		    broadcastLoaded(loadFile);
		    isLoading = false;
		    loadingFileName = "";
		}
	    } else if("com.valtavel.ssalmy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
		final String loadFile = intent.getStringExtra("com.valtavel.ssalmy.extra.FILENAME");
		// On cancel or error the previous cache and loadedFileName stay in place.
		if(loadFile != null && loadFile.equals(loadingFileName)) {
		    broadcastCancelled(loadFile);
		    isLoading = false;
		    loadingFileName = "";
		}
	    } else if("com.valtavel.ssalmy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
		final String loadFile = intent.getStringExtra("com.valtavel.ssalmy.extra.FILENAME");
		if(loadFile != null && loadFile.equals(loadingFileName)) {
		    broadcastError();
		    isLoading = false;
		    loadingFileName = "";
		}
	    }
	}
    }

    /**
     * The receiver for the FileDownloader's broadcasts.
     * <ol>
     * <li>If the download has actually started, mark the status as DOWNLOADING.</li>
     * <li>If the download is finished, mark the item as finished and DOWNLOADED.</li>
     * <li>If the download was cancelled, mark the status as CANCELLED.</li>
     * <li>If the status is ERROR, mark the status as ERROR and broadcast an error.</li>
     * </ol>
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();
	    if("com.valtavel.ssalmy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		final String downloadUri = intent.getStringExtra("com.valtavel.ssalmy.extra.FROM_URI");
		// Broadcasts for URIs that are not in the current map are dropped, such as downloads begun
		// before a different cache was loaded.
		if(downloadUri != null && downloadUri.length() > 0 && cache.hasItem(downloadUri)) {
		    final String downloadFile = intent.getStringExtra("com.valtavel.ssalmy.extra.TO_PATH");
		    cache.setStatus(downloadUri, CacheItem.Status.DOWNLOADING);
		    // broadcast a message that the file is downloading
		    broadcastDownloading(downloadUri, downloadFile);
		}
	    }
	    if("com.valtavel.ssalmy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		final String downloadUri = intent.getStringExtra("com.valtavel.ssalmy.extra.FROM_URI");
		if(downloadUri != null && downloadUri.length() > 0 && cache.hasItem(downloadUri)) {
		    final String downloadFile = intent.getStringExtra("com.valtavel.ssalmy.extra.TO_PATH");
		    // The item is marked finished before its status becomes DOWNLOADED, so it is already
		    // complete when the status change is reported.
		    cache.setFinished(downloadUri, true);
		    cache.setStatus(downloadUri, CacheItem.Status.DOWNLOADED);
		    final boolean autoPlay = intent.getBooleanExtra("com.valtavel.ssalmy.extra.AUTOPLAY", false);
		    broadcastDownloaded(downloadUri, downloadFile, autoPlay);
		}
	    } else if("com.valtavel.ssalmy.FileDownloader.broadcast.CANCELLED".equals(action)) {
		final String downloadUri = intent.getStringExtra("com.valtavel.ssalmy.extra.FROM_URI");
		if(downloadUri != null && downloadUri.length() > 0 && cache.hasItem(downloadUri)) {
		    cache.setStatus(downloadUri, CacheItem.Status.CANCELLED);
		}
	    } else if("com.valtavel.ssalmy.FileDownloader.broadcast.ERROR".equals(action)) {
		final String downloadUri = intent.getStringExtra("com.valtavel.ssalmy.extra.FROM_URI");
		if(downloadUri != null && downloadUri.length() > 0 && cache.hasItem(downloadUri)) {
		    cache.setStatus(downloadUri, CacheItem.Status.ERROR);
		    // A non-empty message is forwarded in the FILE extra of the outgoing ERROR broadcast,
		    // not in ERROR_MESSAGE.
		    final String errorMessage = intent.getStringExtra("com.valtavel.ssalmy.extra.ERROR_MESSAGE");
		    if(errorMessage != null && errorMessage.length() > 0) {
			// broadcast the error message
			broadcastError(errorMessage);
		    } else {
			broadcastError();
		    }
		}
	    }
	}
    }

    /**
     * Request the saving of the current cache data into the named file, if that file is not
     * already being saved.
     * @param fileName the file to save the cache into.
     */
    private void saveCache(final String fileName) {
	if(fileName != null && fileName.length() > 0 && cache != null) {
	    // only start the saving if this file is not already being saved
	    if(!fileName.equals(pendingSaveFile)) {
		// start the task to save the current stored cache
		final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		saveIntent.putExtra("com.valtavel.ssalmy.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		saveIntent.putExtra("com.valtavel.ssalmy.extra.FILENAME", fileName);
		isSaving = true;
		// pendingSaveFile is set before the saver starts so that its result broadcast can be
		// matched. Only a repeat of the same file name is skipped; a different name replaces the
		// tracked save.
		pendingSaveFile = fileName;
		startService(saveIntent);
	    } // else file is already being saved
	} // else invalid arguments
    }

    /**
     * Loads the cache from the given filename, if it isn't already being loaded.
     * @param fileName the file to load the cache from.
     */
    final void loadCache(final String fileName) {
	// Loading needs a non-null cache, so every load request is ignored once onDestroy has set it
	// to null.
	if(fileName != null && fileName.length() > 0 && cache != null) {
	    // only start the loading if this file is not already being loaded
	    if(!fileName.equals(loadingFileName)) {
		// start the task to load the cache
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.valtavel.ssalmy.extra.FILENAME", fileName);
		isLoading = true;
		loadingFileName = fileName;
		startService(loadIntent);
		// Clearing a matching deferred load stops the saver receiver from starting the same load a
		// second time.
		if(fileName.equals(deferredLoadFile))
		    deferredLoadFile = "";
	    }
	}
    }

    /**
     * Execute the sequence of actions required to respond to the user picking a different
     * named cache file for this application: saving the currently loaded cache first, then
     * loading the new one.
     * @param newCacheName the cache file to switch to.
     */
    public final void selectFile(final String newCacheName) {
	// newCacheName must not be null. If nothing is loaded yet, the new file loads at once. If
	// another file is loaded, that file is saved first and the new one loads when the saver
	// reports back. Reselecting the loaded file cancels any deferred switch.
	if(newCacheName.length() > 0) {
	    // save the current cache (or queue the operation if the cache is busy)
	    if(loadedFileName == null || loadedFileName.length() == 0) {
		loadCache(newCacheName); // cache is empty
	    } else if(!newCacheName.equals(loadedFileName)) {
		deferredLoadFile = newCacheName;
		// The switch completes in AudioCacheSaverReceiver, which starts the deferred load after
		// any save outcome.
		saveCache(loadedFileName); // starts task
	    } else {
		// no work to do
		deferredLoadFile = "";
	    }
	}
    }

    /**
     * Get the item identified by its URI.
     * @param fromUri The URI key.
     * @return The item, or an empty item if there is no cache.
     */
    @Override
    public final CacheItem getItem(final String fromUri) {
	// cache is null after onDestroy. Each accessor then returns a neutral value (an empty item,
	// false, NONE or "") or does nothing, instead of throwing.
	if(cache == null)
	    return CacheItem.empty();
	return cache.getItem(fromUri);
    }

    @Override
    public final boolean hasItem(final String fromUri) {
	if(cache == null)
	    return false;
	return cache.hasItem(fromUri);
    }

    @Override
    public final boolean isCached(final String fromUri) {
	if(cache == null)
	    return false;
	return cache.isCached(fromUri);
    }

    @Override
    public final Status getStatus(final String fromUri) {
	if(cache == null)
	    return Status.NONE;
	return cache.getStatus(fromUri);
    }

    @Override
    public final void setStatus(final String fromUri, final Status status) {
	if(cache != null)
	    cache.setStatus(fromUri, status);
    }

    @Override
    public final void setPriority(final String fromUri, final int priority) {
	if(cache != null)
	    cache.setPriority(fromUri, priority);
    }

    @Override
    public final void setPriorityAndStatus(final String fromUri, final int priority, final Status status) {
	if(cache != null)
	    cache.setPriorityAndStatus(fromUri, priority, status);
    }

    @Override
    public final String getFilePath(final String fromUri) {
	if(cache == null)
	    return "";
	return cache.getFilePath(fromUri);
    }

    @Override
    public final void setFilePath(final String fromUri, final String path) {
	if(cache != null)
	    cache.setFilePath(fromUri, path);
    }

    @Override
    public final String getDirectory() {
	if(cache == null)
	    return "";
	return cache.getDirectory();
    }

    @Override
    public final void setFinished(final String fromUri, final boolean isFinished) {
	if(cache != null)
	    cache.setFinished(fromUri, isFinished);
    }

    @Override
    public final String getFileName(final String fromUri) {
	if(cache == null)
	    return "";
	return cache.getFileName(fromUri);
    }

    @Override
    public final String generateFilePath(final String fromUri) {
	if(cache == null)
	    return "";
	return cache.generateFilePath(fromUri);
    }

    @Override
    public final void setListener(final CacheHandle.Listener listener) {
	// Only one external listener is kept; a later call replaces it.
	cacheListener = listener;
    }

    /**
     * Try to download the given Uri. If the file is in the cache already, broadcast that instead.
     * @param fromUri URI from which file should be retrieved.
     * @param overWrite If this flag is set, download the file even if it is cached already.
     * Otherwise, if the file exists, simply broadcast the ALREADY_IN_CACHE message.
     * @param autoPlay If after the file is completely downloaded, it should automatically begin
     * playing.
     * @return {@code true} if the file is already cached or its download was started.
     */
    public final boolean startDownload(final String fromUri, final boolean overWrite, final boolean autoPlay) {
	if(cache != null && fromUri != null && fromUri.length() > 0) {
	    // check if the file exists already and return it if the
	    // user has not chosen to overwrite it
	    if(!overWrite && cache.isCached(fromUri)) {
		// use the absolute path if it exists already in case
		// two different URLs happen to download files
		// with the same name.
		final String filePath = cache.getFilePath(fromUri);
		// A cached entry whose file is gone from disk falls through and is downloaded again,
		// instead of being reported as present.
		if(new File(filePath).exists()) {
		    cache.setStatus(fromUri, CacheItem.Status.READY);
		    // the file exists already and the cache is marked on the filesystem
		    final Intent broadcastIntent = new Intent();
		    // This carries the same FROM_URI, TO_PATH and AUTOPLAY extras as the DOWNLOADED
		    // broadcast, so a client can handle both the same way.
		    broadcastIntent.setAction("com.valtavel.ssalmy.AudioCache.broadcast.ALREADY_IN_CACHE");
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // bring in the URI and let the client figure things out
		    broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", fromUri);
		    broadcastIntent.putExtra("com.valtavel.ssalmy.extra.TO_PATH", filePath);
		    broadcastIntent.putExtra("com.valtavel.ssalmy.extra.AUTOPLAY", autoPlay);
		    sendBroadcast(broadcastIntent);
		    return true;
		} // else the cached file is missing, so download it again
	    }
	    // With caching disabled no download starts and false is returned, even for a valid URI.
	    if(CachePreferences.isEnabled()) {
		cache.setStatus(fromUri, CacheItem.Status.QUEUED);
		File cacheDirectory = new File(cache.getDirectory());
		// The result is ignored; mkdirs also returns false when the directory already exists.
		cacheDirectory.mkdirs();
		final String destinationPath = cache.generateFilePath(fromUri);
		// The generated path is stored on the item before the downloader starts, and the intent
		// reads it back from the item. A later lookup by URI therefore finds the same path the
		// download writes to.
		cache.setFilePath(fromUri, destinationPath);
		// start the service to start the download of the file
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", fromUri);
		intent.putExtra("com.valtavel.ssalmy.extra.TO_PATH", cache.getFilePath(fromUri));
		intent.putExtra("com.valtavel.ssalmy.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.valtavel.ssalmy.extra.AUTOPLAY", autoPlay);
		intent.putExtra("com.valtavel.ssalmy.extra.OVERWRITE", false);
		ArrayList<String> badMimeTypes = new ArrayList<String>();
		badMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.valtavel.ssalmy.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
		startService(intent);
		return true;
	    }
	} // else requested URI is null or empty or there is no cache
	return false;
    }

    /**
     * Cancel the downloading of a file entirely.
     * Does nothing if any of the following are true:
     * <ol>
     * <li>Invalid file requested to cancel.</li>
     * <li>File is not downloading from the web (including no download has been requested).</li>
     * <li>File is in the queue.</li>
     * </ol>
     * @param fromUri File URI is the tracking handle.
     */
    public final void cancelDownload(final String fromUri) {
	if(cache != null && fromUri != null && fromUri.length() > 0) {
	    // Only an item in DOWNLOADING is cancelled; queued, ready and other states are left alone.
	    // The CANCELLED status is set later, when FileDownloaderReceiver gets the downloader's
	    // broadcast.
	    Status downloadStatus = cache.getStatus(fromUri);
	    // only cancel a download that is in progress
	    if(downloadStatus != Status.QUEUED &&
	       downloadStatus == Status.DOWNLOADING) {
		// start the service directly
		Intent intent = new Intent("com.valtavel.ssalmy.FileDownloader.action.CANCEL",
		    null, // no data URI needed
		    getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", fromUri);
		startService(intent);
	    }
	}
    }

    /**
     * Delete the file on this filesystem. Quietly indicate failure if:
     * <ol>
     * <li>The cache is disabled.</li>
     * <li>File or requested name is invalid.</li>
     * <li>File is not saved in the cache.</li>
     * </ol>
     * @param fromUri The URI that must be deleted.
     * @return {@code true} if the request was accepted.
     */
    public final boolean deleteFile(final String fromUri) {
	if(cache != null && fromUri != null && fromUri.length() > 0) {
	    // If the cache is enabled and contains [fromUri]
	    if(CachePreferences.isEnabled() && cache.isCached(fromUri)) {
		final String filePath = cache.getFilePath(fromUri);
		if(filePath != null && filePath.length() > 0) {
		    // now the deletion process begins...
		    File toDelete = new File(filePath);
		    if(toDelete.exists()) {
			// delete the file in the background
			FileDeleteTask.Callback deleteCallback = new FileDeleteTask.Callback() {
			    @Override
			    public void onResult(boolean wasSuccess) {
				if(wasSuccess) {
				    // set this resource as ready again
				    setFinished(fromUri, false);
				    setStatus(fromUri, Status.READY);
				    broadcastDeleted(fromUri, filePath);
				} else {
				    final String errorMessage = getString(R.string.unable_to_delete_file, filePath);
				    broadcastError(fromUri, errorMessage);
				}
			    }
			};
			// Deletion runs in the background, and deleteFile has already returned true by the
			// time the callback reports DELETED or ERROR.
			new FileDeleteTask(deleteCallback).execute(filePath);
		    } else {
			// the file is already gone: just update the cache
			cache.setFinished(fromUri, false);
			// A file that is already missing only resets the entry; no DELETED broadcast is sent.
			cache.setStatus(fromUri, Status.READY);
		    }
		}
		// true means the request was accepted. This also holds when the stored path is empty and
		// nothing was deleted.
		return true;
	    }
        }
	return false;
    }

    @Override
    public IBinder onBind (Intent intent) {
	return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * After the Audio Cache is created, we need to set up the following:
     * <ol>
     * <li>Make a new status listener for the cache.</li>
     * <li>Register the Receiver for FileDownloader types.</li>
     * <li>Register the Receiver for AudioCacheSaver types.</li>
     * <li>Register the Receiver for AudioCacheLoader types.</li>
     * </ol>
     */
    @Override
    public void onCreate() {
	// create the cache if it is missing or the shared empty one
	if(cache == null || cache == AudioCacheMap.EMPTY)
	    cache = new AudioCacheMap();
	// The listener forwards each item status change as a STATUS_CHANGE broadcast and to the
	// listener from setListener. AudioCacheLoaderReceiver attaches an identical one to every
	// loaded map.
	cache.setListener(new CacheHandle.Listener() {
	    @Override
	    public void onStatusChanged(String fromUri, final CacheItem.Status status) {
		// send the message outside the service
		broadcastStatusChange(fromUri, status);
		// call the handle if it was registered
		if(cacheListener != null)
		    cacheListener.onStatusChanged(fromUri, status);
	    }
	});

	// register the BroadcastReceiver for the downloader
	if(downloaderReceiver == null) {
	    final IntentFilter filter = new IntentFilter("com.valtavel.ssalmy.FileDownloader.broadcast.DOWNLOADED");
	    filter.addAction("com.valtavel.ssalmy.FileDownloader.broadcast.DOWNLOADING");
	    filter.addAction("com.valtavel.ssalmy.FileDownloader.broadcast.CANCELLED");
	    filter.addAction("com.valtavel.ssalmy.FileDownloader.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    downloaderReceiver = new FileDownloaderReceiver();
	    if(downloaderReceiver != null)
		registerAppReceiver(downloaderReceiver, filter);
	}

	// register the BroadcastReceiver for the saver
	if(saverReceiver == null) {
	    final IntentFilter filter = new IntentFilter("com.valtavel.ssalmy.AudioCacheSaver.broadcast.SAVED");
	    filter.addAction("com.valtavel.ssalmy.AudioCacheSaver.broadcast.CANCELLED");
	    filter.addAction("com.valtavel.ssalmy.AudioCacheSaver.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    saverReceiver = new AudioCacheSaverReceiver();
	    if(saverReceiver != null) {
		registerAppReceiver(saverReceiver, filter);
		// A newly registered receiver cannot have seen any earlier result, so the in-progress
		// markers are cleared along with it.
		isSaving = false;
		pendingSaveFile = "";
	    }
	}

	// register the BroadcastReceiver for the loader
	if(loaderReceiver == null) {
	    final IntentFilter filter = new IntentFilter("com.valtavel.ssalmy.AudioCacheLoader.broadcast.LOADED");
	    filter.addAction("com.valtavel.ssalmy.AudioCacheLoader.broadcast.CANCELLED");
	    filter.addAction("com.valtavel.ssalmy.AudioCacheLoader.broadcast.ERROR");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    loaderReceiver = new AudioCacheLoaderReceiver();
	    if(loaderReceiver != null) {
		registerAppReceiver(loaderReceiver, filter);
		isLoading = false;
		loadingFileName = "";
	    }
	}
    }

    /**
     * Register a receiver that only accepts broadcasts sent from within this application.
     * @param receiver the receiver to register.
     * @param filter the filter selecting the broadcasts.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
	// RECEIVER_NOT_EXPORTED exists from API 33, and apps targeting API 34 or higher must give an
	// export flag for receivers registered at runtime. Older releases use the two-argument form.
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	    registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	else
	    registerReceiver(receiver, filter);
    }

    /**
     * When the service is destroyed, the receivers are unregistered and the loaded cache is
     * saved.
     */
    @Override
    public void onDestroy() {
	// unregister the broadcast receiver for the downloader
	if(downloaderReceiver != null) {
	    // The receivers are unregistered before the final save is requested, so this instance
	    // never sees that save's result. If no file is loaded, no save happens.
	    unregisterReceiver(downloaderReceiver);
	    downloaderReceiver = null;
	}
	// unregister the broadcast receiver for the saver
	if(saverReceiver != null) {
	    unregisterReceiver(saverReceiver);
	    saverReceiver = null;
	    isSaving = false;
	    pendingSaveFile = "";
        }
	// unregister the broadcast receiver for the loader
	if(loaderReceiver != null) {
	    unregisterReceiver(loaderReceiver);
	    loaderReceiver = null;
	    isLoading = false;
	    loadingFileName = "";
	}
	// start a save operation to commit the cache to disk
	saveCache(loadedFileName);
	// detach the listener
	if(cache != null)
	    cache.setListener(null);
	// cache is cleared only after the final save was requested, because saveCache skips a null
	// cache. From here on the accessors return neutral values.
	cache = null;
    }

    /**
     * Handles the START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE actions.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
	// This assumes a non-null intent with an action. With START_NOT_STICKY the system does not
	// restart the service with a null intent.
	final String action = intent.getAction();
	// START and SET_ITEM do no work here. Starting the service is enough for onCreate to register
	// the receivers.
	if(action.equals("com.valtavel.ssalmy.AudioCache.action.START")) {
	    // nothing to do
	} else if(action.equals("com.valtavel.ssalmy.AudioCache.action.SAVE_CACHE")) {
	    // save the cache in the background
	    String fileName = intent.getStringExtra("com.valtavel.ssalmy.extra.FILENAME");
	    // A missing or empty name falls back to the default cache file, for both save and load.
	    if(fileName == null || fileName.length() == 0)
		fileName = "com.valtavel.ssalmy_cache.dat";
	    saveCache(fileName);
	} else if(action.equals("com.valtavel.ssalmy.AudioCache.action.LOAD_CACHE")) {
	    // load the cache in the background
	    String fileName = intent.getStringExtra("com.valtavel.ssalmy.extra.FILENAME");
	    if(fileName == null || fileName.length() == 0)
		fileName = "com.valtavel.ssalmy_cache.dat";
	    loadCache(fileName);
	} else if(action.equals("com.valtavel.ssalmy.AudioCache.action.SET_ITEM")) {
	    // nothing to do
	} else if(action.equals("com.valtavel.ssalmy.AudioCache.action.DOWNLOAD")) {
	    startDownload(
		intent.getStringExtra("com.valtavel.ssalmy.extra.FROM_URI"),
		intent.getBooleanExtra("com.valtavel.ssalmy.extra.OVERWRITE", false),
		intent.getBooleanExtra("com.valtavel.ssalmy.extra.AUTOPLAY", false));
	} else if(action.equals("com.valtavel.ssalmy.AudioCache.action.DELETE")) {
	    deleteFile(intent.getStringExtra("com.valtavel.ssalmy.extra.FROM_URI"));
	}
	// return non-sticky mode
	return Service.START_NOT_STICKY;
    }

    /**
     * Send a broadcast intent informing that a file is being downloaded.
     * @param fromUri record that is downloading.
     * @param toPath the path the file is downloaded to.
     */
    final void broadcastDownloading(final String fromUri, final String toPath) {
	// initialize an intent for broadcasting the information
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.valtavel.ssalmy.AudioCache.broadcast.DOWNLOADING");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", fromUri);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.TO_PATH", toPath);
	sendBroadcast(broadcastIntent);
    }

    /**
     * Send a broadcast intent informing that a file was downloaded.
     * @param fromUri record that was downloaded.
     * @param toPath the path where this resource is stored.
     * @param autoPlay If the file should be played automatically.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoPlay) {
	// initialize an intent for broadcasting the information
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.valtavel.ssalmy.AudioCache.broadcast.DOWNLOADED");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", fromUri);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.TO_PATH", toPath);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.AUTOPLAY", autoPlay);
	sendBroadcast(broadcastIntent);
    }

    /**
     * Send a broadcast intent informing that a cached file was deleted.
     * @param fromUri record that is deleted.
     * @param filePath the filename of the deleted resource.
     */
    final void broadcastDeleted(final String fromUri, final String filePath) {
	// initialize an intent for broadcasting the information
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.valtavel.ssalmy.AudioCache.broadcast.DELETED");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FROM_URI", fromUri);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.TO_PATH", filePath);
	sendBroadcast(broadcastIntent);
    }

    /**
     * Send a broadcast intent informing that an operation was cancelled.
     * @param toCancel the file whose operation was cancelled.
     */
    final void broadcastCancelled(final String toCancel) {
	final Intent broadcastIntent = new Intent();
	// Save and load cancellations share this action; only the FILENAME extra tells them apart.
	broadcastIntent.setAction("com.valtavel.ssalmy.AudioCache.broadcast.CANCELLED");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FILENAME", toCancel);
	sendBroadcast(broadcastIntent);
    }

    /**
     * Send a broadcast intent informing that an error occurred.
     */
    final void broadcastError() {
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.valtavel.ssalmy.AudioCache.broadcast.ERROR");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// The FILE extra is always present, empty when no detail is known.
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FILE", "");
	sendBroadcast(broadcastIntent);
    }

    /**
     * Send a broadcast intent informing that an error occurred.
     * @param toFix the value sent as the file extra.
     */
    final void broadcastError(final String toFix) {
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.valtavel.ssalmy.AudioCache.broadcast.ERROR");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// This variant puts its argument in the FILE extra; only the two-argument form fills
	// ERROR_MESSAGE.
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FILE", toFix);
	sendBroadcast(broadcastIntent);
    }

    /**
     * Send a broadcast intent informing that an operation on a file failed.
     * @param fromUri record that caused the error.
     * @param errorMessage the message describing the error.
     */
    final void broadcastError(final String fromUri, final String errorMessage) {
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.valtavel.ssalmy.AudioCache.broadcast.ERROR");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.ERROR_MESSAGE", errorMessage);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FILE", fromUri);
	sendBroadcast(broadcastIntent);
    }

    /**
     * Send a broadcast intent informing that the cache of data was stored correctly.
     * @param cacheName the filename that was written successfully.
     */
    final void broadcastSaved(final String cacheName) {
	// initialize an intent for broadcasting the information
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.valtavel.ssalmy.AudioCache.broadcast.SAVED");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FILENAME", cacheName);
	sendBroadcast(broadcastIntent);
    }

    /**
     * Send a broadcast intent informing that the cache of data was loaded correctly.
     * @param cacheName the filename that was loaded successfully.
     */
    final void broadcastLoaded(final String cacheName) {
	// initialize an intent for broadcasting the information
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.valtavel.ssalmy.AudioCache.broadcast.LOADED");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FILENAME", cacheName);
	sendBroadcast(broadcastIntent);
    }

    /**
     * Send a broadcast status of the item identified by the tracking identifier.
     * @param fromUri the URI of the item whose status changed.
     * @param status status to be sent to the client.
     */
    final void broadcastStatusChange(final String fromUri, final Status status) {
	// initialize an intent for broadcasting the information
	final Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.valtavel.ssalmy.AudioCache.broadcast.STATUS_CHANGE");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// The status is sent by its enum name, so status must not be null and receivers map it back
	// with Status.valueOf.
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.STATUS", status.name());
	broadcastIntent.putExtra("com.valtavel.ssalmy.extra.FILE", fromUri);
	sendBroadcast(broadcastIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
	// Returning true asks the system to call onRebind when clients bind again after all of them
	// had unbound.
	return true;
    }
}
