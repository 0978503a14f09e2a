/*
 * Android service that keeps an in-memory map of audio downloads for one cache file at a time,
 * starts downloads, and hands loading, saving and per-file updates to helper services. Commands
 * arrive through onStartCommand or through direct calls from bound clients. Results come back as
 * local broadcasts caught by four inner receivers, which update the live map, a download counter
 * and the save/load bookkeeping, then send this service's own BROADCAST_* intents. A static
 * registry maps cache file names to maps so helper services and later instances can reach them.
 * Change and save timestamps decide when the map needs writing, and the service leaves the
 * foreground once the download counter returns to zero.
 */
package com.SoldeDex.andapps14;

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
import android.support.v4.content.LocalBroadcastManager;

import com.SoldeDex.andapps14.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusSource by forwarding each status and progress query to currentMap, with
 * fixed defaults once onDestroy has cleared the map.
 */
public class AudioCacheService extends Service implements CacheStatusSource {

	/**
	 * Actions dispatched by onStartCommand.
	 */
	public static final String ACTION_START = "com.SoldeDex.andapps14.AudioCache.action.START";
	public static final String ACTION_SET_ITEM = "com.SoldeDex.andapps14.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.SoldeDex.andapps14.AudioCache.action.DOWNLOAD";
	public static final String ACTION_LOAD_CACHE = "com.SoldeDex.andapps14.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.SoldeDex.andapps14.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_DELETE = "com.SoldeDex.andapps14.AudioCache.action.DELETE";

	/**
	 * Extras read from incoming intents and attached to outgoing ones; the helper services are
	 * addressed with the same key strings, e.g. EXTRA_FILENAME for the cache file name.
	 */
	public static final String EXTRA_FILENAME = "com.SoldeDex.andapps14.extra.FILENAME"; // filename
	public static final String EXTRA_ONLY_IF_CHANGED = "com.SoldeDex.andapps14.extra.ONLY_IF_CHANGED"; // Boolean
	public static final String EXTRA_KEY = "com.SoldeDex.andapps14.extra.KEY"; // URI to download
	public static final String EXTRA_PATH = "com.SoldeDex.andapps14.extra.PATH"; // Filename to save
	public static final String EXTRA_STATUS = "com.SoldeDex.andapps14.extra.STATUS"; // CacheState
	public static final String EXTRA_OVERWRITE = "com.SoldeDex.andapps14.extra.OVERWRITE"; // Boolean
	public static final String EXTRA_AUTOPLAY = "com.SoldeDex.andapps14.extra.AUTOPLAY";	// Boolean
	public static final String EXTRA_AUTOPLAY_INTENT = "com.SoldeDex.andapps14.extra.AUTOPLAY_INTENT"; // PendingIntent
	public static final String EXTRA_MERGE_AND_DELETE = "com.SoldeDex.andapps14.extra.MERGE_AND_DELETE"; // Boolean - used to merge status from freshly loaded cache file

	/**
	 * Local broadcasts sent to clients; each helper below builds a fresh intent with
	 * CATEGORY_DEFAULT and sends it through broadcastManager.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.SoldeDex.andapps14.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_SAVED = "com.SoldeDex.andapps14.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.SoldeDex.andapps14.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DOWNLOADING = "com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.SoldeDex.andapps14.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.SoldeDex.andapps14.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.SoldeDex.andapps14.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.SoldeDex.andapps14.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ERROR = "com.SoldeDex.andapps14.AudioCache.broadcast.ERROR";
	public static final String EXTRA_FROM_URI = "com.SoldeDex.andapps14.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.SoldeDex.andapps14.extra.TO_PATH";
	public static final String EXTRA_FILE = "com.SoldeDex.andapps14.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.SoldeDex.andapps14.extra.ERROR_MESSAGE"; // String error message

	/**
	 * Static, so it outlives any one service instance; keys are cache file names and values the
	 * map for that file. It is created lazily as a ConcurrentHashMap on first registration;
	 * saveFile registers a map here before starting the saver, and the loader receiver looks maps
	 * up here.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Registers, or with a null map unregisters, the map for a file name; a null or empty name is
	 * ignored, and a second registration under the same name replaces the first.
	 */
	public static void registerMap(String file, AudioCacheMap map) {
		if (file == null || file.length() <= 0) return;

		if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
		if (cacheRegistry == null) return;

		if (map != null) {
			cacheRegistry.put(file, map);
		} else {
			cacheRegistry.remove(file);
		}
	}

	/**
	 * A null context returns before anything happens. Both routes end in a change check:
	 * saveIfChanged directly, or onStartCommand with EXTRA_ONLY_IF_CHANGED, so the file is written
	 * only when lastChangeTime is past lastSaveTime.
	 */
	static void requestSave(Context context, AudioCacheService active) {
		// With a running instance save directly, otherwise start the service with a save request.
		if (context == null) return;
		if (active != null) {
			active.saveIfChanged();
			return;
		}
		Intent i = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
		i.putExtra(EXTRA_ONLY_IF_CHANGED, true);
		context.startService(i);
	}

	/**
	 * Name of the file whose save is in flight, or empty; saver results for other names are
	 * ignored, and saveFile drops a second request for the same name until this is cleared.
	 */
	private String savingFile;
	/**
	 * Name of the file last handed to the loader by loadFile; a repeated loadFile for it is
	 * dropped, and CANCELLED, FILE_NOT_FOUND and ERROR results act only when they match it.
	 */
	private String loadingFile;
	/**
	 * Empty means no cache file is active yet; setCurrentFile then merges the live map into the
	 * new file's map instead of saving it first.
	 */
	private String currentFile = "";
	private String pendingFile = ""; // File to switch to when AudioCacheSaver finishes saving savingFile

	/**
	 * Turns the map's delete results into BROADCAST_DELETED, or into BROADCAST_ERROR carrying the
	 * unable_to_delete_file message with the path.
	 */
	private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {
		@Override
		public void onDeleteResult(String key, String path, boolean result) {
			if (result)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Live map for currentFile. switchFile and merge-and-delete loads replace it; onCreate
	 * attaches statusListener to it and onDestroy sets it to null, after which the accessors
	 * return their defaults.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(mapListener);
	/**
	 * Set by statusListener on every map report and after each load; hasChanged compares it with
	 * lastSaveTime, both in milliseconds from System.currentTimeMillis.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime; // Change time covered by the save in progress
	LocalBroadcastManager broadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Reset to null when its last key is removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads; // URL of currently pending downloads from current cachefile
	/**
	 * Downloads started by downloadFile and not yet finished; each finishing path decrements it,
	 * clamps it at zero, saves if changed and leaves the foreground when it reaches zero.
	 */
	private int activeDownloads;

	/**
	 * Handles FileDownloader broadcasts. The AUDIO_CACHE_FILENAME extra names the cache file that
	 * started the download; events for another file are still applied when their key is in the
	 * live map, and finished downloads for another file are also handed to AudioCacheUpdater so
	 * that file records them.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String cacheFile = intent.getStringExtra("com.SoldeDex.andapps14.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentCache = cacheFile != null && cacheFile.equals(currentFile);	// TRUE if cacheFile is the active one
			if ("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key == null || key.length() <= 0) return;
				// Keys not in the live map are ignored unless the event belongs to currentFile. A
				// DOWNLOADING report also adds the key to pendingDownloads, so later results for
				// it count against activeDownloads.
				if (isCurrentCache || currentMap.isCached(key)) {
					final String path = intent.getStringExtra(EXTRA_TO_PATH);
					currentMap.setStatus(key, CacheState.DOWNLOADING);
					trackDownload(key);
					broadcastDownloading(key, path);
				}
			}
			if ("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key == null || key.length() <= 0) return;
				if (isCurrentCache || currentMap.isCached(key)) {
					final String path = intent.getStringExtra(EXTRA_TO_PATH);
					// Both calls change the map; status changes reach statusListener, which
					// records the change time and broadcasts BROADCAST_STATUS_CHANGE.
					currentMap.setPinned(key, true);
					currentMap.setStatus(key, CacheState.DOWNLOADED);

					// Autoplay runs only when the downloader set EXTRA_AUTOPLAY and passed a
					// PendingIntent; a cancelled PendingIntent is skipped silently.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// Decrement only for the current cachefile or a tracked download.
					boolean wasTracked = isCurrentCache || isPending(key);
					// wasTracked was read before the key is removed here; removing it first would
					// make isPending false and skip the decrement for a tracked download from
					// another cache file.
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(key, path);
					if (wasTracked) {
						activeDownloads--;
						// The clamp matters when a key was tracked only through a DOWNLOADING
						// report: with activeDownloads at 0 the decrement gives -1, which is reset
						// to 0. At zero, pending changes are saved and the foreground notification
						// is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// If event is from a non-current cachefile: let the updater write it into that cachefile
				if (!isCurrentCache) {
					// Forwarding needs the originating cache file, key and path. The updater
					// intent copies every extra of the downloader event, including any autoplay
					// PendingIntent, and its result comes back through AudioCacheUpdaterReceiver.
					final String path = intent.getStringExtra(EXTRA_TO_PATH);
					if (cacheFile != null && cacheFile.length() > 0
							&& key != null && key.length() > 0
							&& path != null && path.length() > 0) {
						Intent updaterIntent = new Intent("com.SoldeDex.andapps14.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.SoldeDex.andapps14.extra.AUDIO_CACHE_FILENAME", cacheFile);
						updaterIntent.putExtra(EXTRA_KEY, key);
						updaterIntent.putExtra(EXTRA_PATH, path);
						android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}
			if ("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Show download progress in the notification
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key == null || key.length() <= 0) return;
				if (isCurrentCache || currentMap.isCached(key)) {
					// Both byte counts default to 0 when the downloader leaves them out.
					long progressBytes = intent.getLongExtra("com.SoldeDex.andapps14.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.SoldeDex.andapps14.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					String fileName = "";
					if (path != null) {
						fileName = path;
						// Keeps the text after the last '/' or, failing that, the last '\\':
						// "/sdcard/a/b.mp3" becomes "b.mp3", and a path with neither separator is
						// shown whole.
						int lastDot = fileName.lastIndexOf('/');
						if (lastDot < 0) lastDot = fileName.lastIndexOf('\\');
						if (lastDot >= 0) fileName = fileName.substring(lastDot + 1);
					}
					// Reuses the shared builder, so title and icon stay; setProgress takes ints,
					// so the long byte counts are cast. Posting under
					// R.id.audio_download_notification updates the notification downloadFile
					// passed to startForeground.
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key == null || key.length() <= 0) return;
				if (isCurrentCache || currentMap.isCached(key)) {
					// The status changes whenever the key is known; the counter below moves only
					// when the event belongs to currentFile or the key is tracked.
					currentMap.setStatus(key, CacheState.CANCELLED);

					// Decrement only for the current cachefile or a tracked download
					if (isCurrentCache || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key == null || key.length() <= 0) return;
				if (isCurrentCache || currentMap.isCached(key)) {
					currentMap.setStatus(key, CacheState.ERROR);
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A downloader message is forwarded with the key; without one,
					// broadcastErrorMessage still sends BROADCAST_ERROR with an empty message.
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
						errorIntent.putExtra(EXTRA_FROM_URI, key);
						broadcastManager.sendBroadcast(errorIntent);
					} else
						broadcastErrorMessage(key, "");

					// Decrement only for the current cachefile or a tracked download
					if (isCurrentCache || isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the results of AudioCacheUpdater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCacheUpdater results for downloads recorded into a non-current cache file.
		 * Each result for a tracked key removes it from pendingDownloads and runs the same
		 * decrement, clamp and save step as the downloader receiver.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps14.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// currentMap is not touched here.
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() <= 0) return;
				String path = intent.getStringExtra(EXTRA_PATH);
				// Launch autoplay if requested
				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
					PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (pi != null) {
						try { pi.send(); } catch (PendingIntent.CanceledException ignored) {}
					}
				}
				// SAVED for an untracked key still broadcasts BROADCAST_DOWNLOADED but leaves the
				// counter alone.
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(key, path);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
			} else if ("com.SoldeDex.andapps14.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() <= 0) return;
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.SoldeDex.andapps14.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key == null || key.length() <= 0) return;
				if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Only results naming savingFile count, so a result for
	 * another file cannot clear the save in flight. Each matching result clears savingFile and
	 * then loads pendingFile when one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps14.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				if (cacheName != null && cacheName.equals(savingFile)) {
					// lastSaveTime takes the time the save started, not now: a change at t=150
					// during a save started at t=100 leaves lastChangeTime 150 > lastSaveTime 100,
					// so the saveIfChanged below writes again.
					lastSaveTime = saveStartTime;
					broadcastSaved(cacheName);
					savingFile = "";
					// savingFile has to be empty before this call, or saveFile would drop the
					// request for the same file.
					saveIfChanged();
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.SoldeDex.andapps14.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// CANCELLED and ERROR leave lastSaveTime untouched, so hasChanged stays true and
				// the next saveIfChanged retries the write.
				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				if (cacheName != null && cacheName.equals(savingFile)) {
					broadcastCancelled(cacheName);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.SoldeDex.andapps14.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				if (cacheName != null && cacheName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Plain loads matter only for currentFile; merge-and-delete
	 * loads come from requestLoad and fold another cache file into the live map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.SoldeDex.andapps14.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				if (cacheName == null || cacheName.length() <= 0) return;
				boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (isMergeAndDelete) {
					// The loaded cache file has been used as a foreign cache file that
					// should be merged into currentFile and then deleted.
					// Do NOT call switchFile() — that would replace currentFile.
					if (cacheName == null || cacheName.length() <= 0 || cacheName.equals(currentFile)) return;
					// The map is looked up in the registry under the loaded name; without one
					// nothing is merged, deleted or broadcast.
					AudioCacheMap map = findMap(cacheName);
					if (map == null) return;

					// Wire up listeners if newly loaded
					if (map != null) {
						map.deleteResultListener = mapListener;
						map.statusListener = statusListener;
						// The live map's entries are merged into the loaded map, which then
						// becomes the live map and is registered under currentFile; the loaded
						// name is dropped from the registry below.
						if (map != currentMap && currentMap != null) {
							map.mergeFrom(currentMap);
						}
						currentMap = map;
						registerMap(currentFile, currentMap);
					}

					// Delete the cache file now that it has been merged
					File cacheFile = getFileStreamPath(cacheName);
					// getFileStreamPath resolves the name in the app's private files directory;
					// deletion runs in a FileDeleteTask and its result is ignored.
					String cacheFilePath = cacheFile.getAbsolutePath();
					if (cacheFile.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteFinishedListener() {
							@Override
							public void onDeleted(boolean success) {
							}
						}).execute(cacheFilePath);
					}
					// Marking the name as not found stops requestLoad from loading it again, even
					// if the delete fails.
					markNotFound(AudioCacheService.this, cacheName);
					// Remove from registry and fire change broadcasts
					if (cacheName != null && cacheName.length() > 0) {
						if (cacheRegistry != null) cacheRegistry.remove(cacheName);
					}
					// Bumping lastChangeTime makes hasChanged true, so the next saveIfChanged
					// writes the merged map to currentFile.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(cacheName);
				} else if (cacheName.equals(currentFile)) {
					// switchFile finds the map registered for currentFile and, when it is a
					// different object from the live map, merges the live map's entries into it
					// before making it live.
					switchFile(cacheName, true);
					if (cacheName.equals(pendingFile)) pendingFile = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(cacheName);
					loadingFile = "";
				}
			} else if ("com.SoldeDex.andapps14.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				if (cacheName != null && cacheName.equals(loadingFile)) {
					broadcastCancelled(cacheName);
					loadingFile = "";
				}
			} else if ("com.SoldeDex.andapps14.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				// For merge-and-delete requests a missing file is recorded in preferences so
				// requestLoad skips it from then on; no broadcast is sent.
				boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (isMergeAndDelete) {
					// Mark cache file as not found so it is not requested again.
					markNotFound(AudioCacheService.this, cacheName);
				} else if (cacheName != null && cacheName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.SoldeDex.andapps14.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge-and-delete loads are not broadcast; only a failing load of
				// loadingFile reports BROADCAST_ERROR.
				if (!isMergeAndDelete) {
					if (cacheName != null && cacheName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Dispatches on the intent action. Save and load fall back to currentFile when EXTRA_FILENAME
	 * is missing or empty; ACTION_DOWNLOAD and ACTION_DELETE read the key from EXTRA_FROM_URI.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// get action from intent and call method
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {

		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String cacheName = intent.getStringExtra(EXTRA_FILENAME);
			if (cacheName == null || cacheName.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) cacheName = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With EXTRA_ONLY_IF_CHANGED the save is skipped unless lastChangeTime is past
			// lastSaveTime; without it the map is written regardless.
			if (!onlyIfChanged || hasChanged())
				saveCurrent(cacheName);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String cacheName = intent.getStringExtra(EXTRA_FILENAME);
			if (cacheName == null || cacheName.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) cacheName = currentFile;
			}
			loadFile(cacheName);
		} else if (action.equals(ACTION_SET_ITEM)) {

		} else if (action.equals(ACTION_DOWNLOAD)) {
			downloadFile(
					intent.getStringExtra(EXTRA_FROM_URI)
					, intent.getBooleanExtra(EXTRA_OVERWRITE, false)
					, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)
					, intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
				);
		} else if (action.equals(ACTION_DELETE)) {
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(key);
		}
		// START_NOT_STICKY: after the system kills the service it is not recreated unless new
		// start intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * Null when the name is null or empty, when nothing was ever registered, or when no map is
	 * registered under that name.
	 */
	public static AudioCacheMap findMap(String cacheFileName) {
		if (cacheFileName == null || cacheFileName.length() <= 0) return null;
		if (cacheRegistry == null) return null;
		return cacheRegistry.get(cacheFileName);
	}

	/**
	 * Save the in-memory cache state to the current file if it changed since the last save.
	 */
	private void saveIfChanged() {
		// While a save of currentFile is in flight saveFile drops this request; the saver's SAVED
		// handler calls this again afterwards.
		if (hasChanged()) saveCurrent(currentFile);
	}

	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Records in the "AudioCacheService" preferences that cacheName should not be loaded again;
	 * requestLoad reads the same "notfound_" key. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String cacheName) {
		if (cacheName == null || cacheName.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putBoolean("notfound_" + cacheName, true);
				ed.apply();
			}
		}
	}

	private void saveCurrent(String cacheName) {saveFile(cacheName, currentMap); }

	private void saveFile(String filename, AudioCacheMap map) {
		// Ignores a null or empty name, a null map, or a name that is already being saved.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerMap(filename, map);	// ensure map is visible in sub-service
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			savingFile = filename;
			// saveStartTime is taken before the saver starts, so changes made while it writes are
			// newer than the lastSaveTime it will set.
			saveStartTime = System.currentTimeMillis();
			android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
		}
	}

	/**
	 * Starts AudioCacheLoader unless the name is empty or already in loadingFile; loadingFile
	 * stays set until a CANCELLED, FILE_NOT_FOUND or ERROR result for it, or a LOADED result for
	 * currentFile, clears it.
	 */
	final void loadFile(String cacheName) {
		if (cacheName == null || cacheName.length() <= 0) return;
		if (cacheName.equals(loadingFile)) return;
		Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		loadIntent.putExtra(EXTRA_FILENAME, cacheName);
		loadingFile = cacheName;
		startService(loadIntent);
		// cacheName has been processed
		if (cacheName.equals(pendingFile)) pendingFile = "";
	}

	/**
	 * Switch the live map to a cache file.
	 *
	 * <p>When a map for the file is registered, it becomes the live map immediately.
	 * Otherwise a new empty map is registered for the file and the file is loaded from disk.
	 *
	 * @param cacheName  name of the cache file to switch to
	 * @param saveOldMap {@code true} = merge the current in-memory map into the registered
	 *                   map before replacing it;
	 *                   {@code false} = replace the old map without merging
	 */
	private void switchFile(String cacheName, boolean saveOldMap) {
		// Looks the name up in the static registry, which may hold maps registered by an earlier
		// instance or by saveFile.
		AudioCacheMap existingMap = findMap(cacheName);
		if (existingMap == null) {
			// Unknown file: create and register a new map, then load the file from disk.
			currentMap = new AudioCacheMap(mapListener);
			currentMap.statusListener = statusListener;
			registerMap(cacheName, currentMap);
			// The fresh, empty map stays live until the loader's LOADED result for currentFile
			// calls switchFile again.
			loadFile(cacheName);
		} else {
			// Known file: restore its map immediately and update listeners.
			AudioCacheMap map = existingMap;
			map.deleteResultListener = mapListener;
			map.statusListener = statusListener;
			if (saveOldMap && currentMap != null && map != currentMap) {
				map.mergeFrom(currentMap);
			}
			currentMap = map;
		}
		// currentFile changes in both branches, after loadFile has already been started for an
		// unknown file.
		currentFile = cacheName;
	}

	/**
	 * Ask {@code AudioCacheLoader} to load a cache file so it is merged into the live map
	 * and deleted afterwards.  Nothing happens for the current file or a file already
	 * marked as not found.
	 */
	public final void requestLoad(String cacheName) {
		// Unlike loadFile, this leaves loadingFile unchanged, so the loader receiver tells these
		// results apart by EXTRA_MERGE_AND_DELETE alone.
		if (cacheName.length() <= 0) return;
		// cachefile was not found on disk: skip loading — a previous attempt already determined this file does not exist.
		if (cacheName.length() > 0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			boolean notFound = prefs != null && prefs.getBoolean("notfound_" + cacheName, false);
			if (notFound) return;
		}
		if (cacheName.equals(currentFile)) return;
		// Launch Loader to merge into the live map and delete the cache file.
		Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		loadIntent.putExtra(EXTRA_FILENAME, cacheName);
		loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(loadIntent);
	}

	/**
	 * Switch the operating cache file.  Without a current file the live map is merged into
	 * the new file's map; otherwise the live map is saved to the current file first.
	 */
	public final void setCurrentFile(String cacheName) {
		// Four cases: with no live map the new file is switched to without merging; the same name
		// returns at once; with a current file the live map is registered and saved under that
		// file before the switch; with no current file the live map is merged into the new file's
		// map.
		if (cacheName.length() <= 0) return;
		if (currentMap == null) {
			// No active map at all — fast path, no merge needed
		} else if (cacheName.equals(currentFile)) {
			return;
		} else if (currentFile != null && currentFile.length() > 0) {
			// Register the old map by its file and save it to that file
			registerMap(currentFile, currentMap);
			// The save runs asynchronously while switchFile below replaces currentMap; registering
			// first keeps the old map reachable under the old name for that save.
			saveCurrent(currentFile);
		} else {
			switchFile(cacheName, true);
			return;
		}

		switchFile(cacheName, false);
	}

// ---- Track and cancel in-flight downloads ----

	/** Start tracking a download URL. */
	private void trackDownload(String key) {
		// An ArraySet created on first use; adding a key already present has no effect.
		if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(key);
	}

	/** Cancel a queued or running download for this key — sends a cancel action to FileDownloader. */
	public final void cancelDownload(String key) {
		// The cancel request goes out only for QUEUED or DOWNLOADING entries; any other state
		// returns without action.
		if (currentMap == null || key == null || key.length() <= 0) return;
		CacheState cs = currentMap.getStatus(key);
		if (cs == CacheState.QUEUED || cs == CacheState.DOWNLOADING) {
			Intent i = new Intent("com.SoldeDex.andapps14.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			i.putExtra(EXTRA_FROM_URI, key);
			i.putExtra("com.SoldeDex.andapps14.extra.TIMESTAMP", System.currentTimeMillis());
			i.putExtra("com.SoldeDex.andapps14.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(i);
			// Status is updated when FileDownloader reports the cancellation
		}
	}

	/** Check if a download for this URL was tracked. */
	final boolean isPending(String key) {
		// Null-safe for both the set and the key.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

// ---- Lifecycle ----

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache"
					, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A map still set to the AudioCacheMap.EMPTY object is replaced, so statusListener is
		// never attached to that shared static object.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(mapListener);
		}
		currentMap.statusListener = statusListener;

		// Each receiver is registered once per instance on the local broadcast manager; onDestroy
		// unregisters it and sets the field back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps14.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.SoldeDex.andapps14.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps14.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing savingFile and loadingFile on registration keeps an old name from
				// blocking new save or load requests.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.SoldeDex.andapps14.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.SoldeDex.andapps14.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps14.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SoldeDex.andapps14.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.SoldeDex.andapps14.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.SoldeDex.andapps14.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save any pending changes before service is destroyed
		saveIfChanged();
		// Release the listener references so the map no longer points back to this service
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteResultListener = null;
		}
		// From here on, every accessor returns its default value.
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;	// return true so onRebind() is called when clients bind again
	}

	public final void setProgress(String key, int progress) {
		if (currentMap != null) currentMap.setProgress(key, progress);
	}

	@Override
	public final int getProgress(String key) {
		// -1 when there is no live map.
		if (currentMap != null) return currentMap.getProgress(key);
		return -1;
	}

	public final void setStatus(String key, CacheState state) {
		if (currentMap != null) currentMap.setStatus(key, state);
	}

	public final void setProgressAndStatus(String key, int progress, CacheState state) {
		if (currentMap != null) currentMap.setProgressAndStatus(key, progress, state);
	}

	@Override
	public final CacheState getStatus(String key) {
		if (currentMap != null) return currentMap.getStatus(key);
		return CacheState.NONE;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once, lazily, and shared by downloadFile and progress updates; "audio_cache"
		// matches the channel created in onCreate on Android O and later.
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}

	public final boolean downloadFile(String key, boolean autoplay) {
		// autoplay triggered when download completes successfully.
		// Delegates without overwrite and without PendingIntent.
		return downloadFile(key, false, autoplay, null);
	}

	public final boolean downloadFile(String key, boolean overwrite, boolean playWhenReady, PendingIntent autoplayIntent) {
		// A key already tracked counts as success without starting a second download; this check
		// runs before the null checks, which isPending tolerates.
		if (isPending(key)) return true;	// download already pending for this URI
		if (currentMap == null || key == null || key.length() <= 0) return false;

		String path;
		// Without overwrite, a downloaded entry whose file still exists is marked READY and
		// reported with BROADCAST_ALREADY_IN_CACHE; if the file is gone the download starts again.
		if (!overwrite && currentMap.isDownloaded(key)) {
			path = currentMap.getFilePath(key);
			File pathFile = new File(path);
			if (pathFile.exists()) {
				currentMap.setStatus(key, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, key);
				intent.putExtra(EXTRA_TO_PATH, path);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}

		// Returns false before any counter or foreground change when storage is not writable.
		if (!StorageState.isWritable()) return false;

		// start foreground service with notification
		final Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// The counter is raised and the service goes foreground only for a download that starts.
		++activeDownloads;
		// startForeground runs for each download started; a repeated call with the same id
		// replaces the notification.
		startForeground(R.id.audio_download_notification, notification);

		currentMap.setStatus(key, CacheState.QUEUED);
		File targetDirectory = new File(currentMap.getCacheDirectory());
		targetDirectory.mkdirs();
		// The path is created and stored, then read back with getFilePath, and that stored value
		// is what the downloader receives.
		path = currentMap.createPath(key);
		currentMap.setPath(key, path);
		Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, key);
		path = currentMap.getFilePath(key);
		intent.putExtra(EXTRA_TO_PATH, path);
		intent.putExtra("com.SoldeDex.andapps14.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, playWhenReady);
		intent.putExtra("com.SoldeDex.andapps14.extra.AUDIO_CACHE_FILENAME", currentFile);  // tell FileDownloader which cachefile originated this D/L
		intent.putExtra("com.SoldeDex.andapps14.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		intent.putExtra(EXTRA_OVERWRITE, false);
		// text/html responses are listed as unacceptable for the downloader.
		ArrayList<String> unacceptableTypes = new ArrayList<>();
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra("com.SoldeDex.andapps14.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
		startService(intent);
		// Tracking the key makes later downloader and updater results for it decrement
		// activeDownloads.
		trackDownload(key);
		return true;
	}

	public final void setPinned(String key, boolean pinned) {
		if (currentMap != null) currentMap.setPinned(key, pinned);
	}

	/**
	 * Returns false without a live map, with an empty key, when storage is not writable or when
	 * the entry is not downloaded; otherwise true, even before the async delete finishes.
	 */
	public final boolean deleteCachedFile(final String key) {
		if (currentMap == null || key == null || key.length() <= 0) return false;
		if (StorageState.isWritable() && currentMap.isDownloaded(key)) {
			final String path = currentMap.getFilePath(key);
			// An entry with no path is treated as nothing to delete.
			if (path == null || path.length() <= 0) {
				return true;
			}
			File file = new File(path);
			if (!file.exists()) {
				// file is already gone
				currentMap.setPinned(key, false);
				currentMap.setStatus(key, CacheState.READY);
				return true;
			}
			// deleteMap captures the map live now, so a file switch before the callback does not
			// redirect the update to another file's map.
			final AudioCacheMap deleteMap = currentMap;
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteFinishedListener() {
				@Override
				public void onDeleted(boolean success) {
					if (success) {
						// This callback runs later and updates the map that was live when the
						// delete started.
						deleteMap.setPinned(key, false);
						deleteMap.setStatus(key, CacheState.READY);
						broadcastDeleted(key, path);
					} else {
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}
			});
			task.execute(path);
			return true;
		}
		return false;
	}

	public final CacheItem getItem(String key) {
		CacheItem item;
		// CacheItem.empty() stands in when there is no live map.
		if (currentMap != null) item = currentMap.getItem(key); else item = CacheItem.empty();
		return item;
	}

	public final boolean isCached(String key) {
		if (currentMap != null) return currentMap.isCached(key);
		return false;
	}

	public final boolean isDownloaded(String key) {
		if (currentMap != null) return currentMap.isDownloaded(key);
		return false;
	}

	public final String getFilePath(String key) {
		if (currentMap != null) return currentMap.getFilePath(key);
		return "";
	}

// ---- Broadcast messages ----

	final void broadcastSaved(String cacheName) {
		// broadcastManager is set in onCreate; every helper here needs it.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, cacheName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String cacheName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, cacheName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}


	final void broadcastCancelled(String cacheName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, cacheName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic failure without key or message; EXTRA_FILE is sent empty.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The file parameter carries the download key and is sent as EXTRA_FROM_URI.
	 */
	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FROM_URI, file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * When set, receives every status report after the broadcast step.
	 */
	private CacheStatusSource.StatusListener externalListener;
	/** The state last broadcast for each key. */
	private final Map<String, CacheState> broadcastStates = new ConcurrentHashMap<>();

// ---- Status listener — broadcasts in-memory status changes in real time ----

	private CacheStatusSource.StatusListener statusListener = new CacheStatusSource.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheState newState) {
			// Every report marks the map changed, even one that repeats the state, so hasChanged
			// and the next saveIfChanged pick up position-only changes.
			lastChangeTime = System.currentTimeMillis();

			// Broadcast status change to all interested receivers. The map also reports changes
			// that keep the state (a new position), which the screens would show as a new status.
			if (broadcastStates.put(key, newState) != newState) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_STATUS_CHANGE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_STATUS, newState.name());
				intent.putExtra(EXTRA_FILE, key);
				broadcastManager.sendBroadcast(intent);
			}

			// Forward to external listener
			if (externalListener != null) {
				externalListener.onStatusChanged(key, newState);
			}
		}
	};

}
