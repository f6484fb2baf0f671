/*
 * Runs a background service that keeps an in-memory map of cached audio entries, downloads entries
 * on request and persists the map by starting separate saver, loader, downloader and updater
 * services. Requests arrive as start-command actions or as direct calls on the bound service.
 * Results come back as local broadcasts, which four inner receivers turn into status changes on
 * currentCache and into this service's own outgoing broadcasts. Maps are parked by file name in a
 * static table before a save starts, and a finished load is looked up there by name.
 * savingFileName, loadingFileName and pendingDownloads stop the same file from being saved, loaded
 * or downloaded twice at once, and activeDownloads decides when foreground mode ends.
 */
package com.elvano.app;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider {

    /**
     * Name of the persisted cache file that currentCache belongs to. It is the fallback file name
     * for save and load commands, and it is what incoming download events are matched against. An
     * empty string means no file has been chosen yet.
     */
    String currentFileName = "";
    /**
     * Name of the file a saver is working on, or empty when none is. startSaver refuses a second
     * save of the same name until a saver result clears it.
     */
    private String savingFileName;
    /**
     * Name of the file a loader is working on, or empty. startLoader uses it to skip a duplicate
     * request, and loader results for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * A file whose load waits for the running save to end. Each saver result (saved, cancelled or
     * error) starts this load and then resets the field to empty.
     */
    private String pendingLoadFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Gets told when the cache map removes an entry's file. It turns the outcome into either a
     * DELETED broadcast or an ERROR broadcast carrying a localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String accessKey, String deletedPath, boolean success) {
            if (success) {
                broadcastDeleted(accessKey, deletedPath);
            } else {
                broadcastErrorMessage(accessKey, getString(R.string.unable_to_delete_file, deletedPath));
            }
        }
    };

    /**
     * Built when the object is constructed, with the default capacity of 1024. onCreate attaches
     * the status listener, and onDestroy sets this to null, which is why nearly every method below
     * checks it for null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    private long lastSaveTime;
    private long saveStartTime;
    private long lastUpdateTime;
    private AudioCacheProvider.StatusListener statusListener;
    /**
     * Access keys handed to the downloader that have not yet ended. It is created lazily and reset
     * to null once empty, so every check must allow for null.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that have claimed the foreground notification. Each end event that matches
     * a pending or current-file download lowers it by one. When it reaches zero or below it is
     * clamped to 0, unsaved changes are saved and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Static, so the table is shared by every instance of the service and outlives any single one.
     * Saved and loaded maps are found here by file name. Keys are file names; null or empty names
     * are never stored.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Gets every status change from the current cache map, stamps the time and passes the change
     * on to local receivers and to the bound client's listener.
     */
    private AudioCacheProvider.StatusListener cacheStatusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            // Moving lastUpdateTime past lastSaveTime is what makes hasUnsavedChanges report true.
            // Example: last save confirmed at 1000 and a status change at 1200 means the next
            // saveIfChanged writes the file.
            lastUpdateTime = System.currentTimeMillis();

            // The status goes out by its enum name, so receivers must compare it against
            // CacheItem.Status names.
            localBroadcastManager.sendBroadcast(new Intent(
                    "com.example.app.AudioCache.broadcast.STATUS_CHANGE")
                    .setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.example.app.extra.STATUS", status.name())
                    .putExtra("com.example.app.extra.FILE", file));

            // The client listener is optional; it runs after the broadcast has been sent.
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    @Override
    public void setStatusListener(AudioCacheProvider.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service, so clients call the provider methods
     * directly rather than through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again after all clients had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Prepares the notification channel and the cache map, then registers the four receivers.
     * Downloads and saves can report back only after these registrations.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The channel is low importance,
        // hidden on the lock screen and has no badge, lights or vibration, so progress updates
        // stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensure the cache exists.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // Status changes reach broadcasts and the client listener only once this listener is
        // attached.
        currentCache.statusListener = cacheStatusListener;

        // Each null check lets onCreate run without registering a receiver twice. onDestroy sets
        // the fields back to null when it unregisters.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // The receivers are registered with the local broadcast manager, so only broadcasts sent
        // inside this app process reach them.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                this.savingFileName = "";
            }
        }

        // Registering also clears loadingFileName, so no stale name can block the first
        // startLoader call.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }

        // Results from the updater service arrive here. It handles downloads that belong to a
        // cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. Only SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE do any
     * work. An unknown action falls through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.example.app.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to currentFileName. When both are
            // empty, startSaver receives an empty name and returns without saving.
            String file = intent.getStringExtra(
                    "com.example.app.extra.FILENAME");
            if ((file == null || file.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                file = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change or a load
            // happened after the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(file);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((file == null || file.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                file = currentFileName;
            }
            startLoader(file);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            // The parameters map directly onto startDownload. Its boolean result is dropped here,
            // because a start command has no caller to answer.
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            // The access key to delete is read from the FROM_URI extra, the same key used by
            // downloads.
            String accessKey = intent.getStringExtra("com.example.app.extra.FROM_URI");
            deleteCachedFile(accessKey);
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service unless
        // start commands are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers first, so no broadcast can reach this service while it is being
     * torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must start before currentCache is set to null below, because startSaver returns
        // at once when the cache is null. It saves under currentFileName.
        saveIfChanged();

        // The map may stay alive in the static table, so its listeners are detached to keep it
        // from calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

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

    /**
     * Each call counts one more active download. startForeground keeps one shared notification id,
     * so repeated calls update a single notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts a saver only when something changed after the last confirmed save, and only when
     * currentFileName is not empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    final void saveFile(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Saves are started asynchronously: this method only registers the map and starts
     * AudioCacheSaver. The outcome arrives later at AudioCacheSaverReceiver.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // A save of the file already being saved is dropped, not queued. A save of a different
        // file replaces savingFileName, and a result for the earlier file is then ignored.
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this /* Context */, AudioCacheSaver.class);

        // Only the file name goes into the intent. The map itself is placed in the static table
        // under that name, where getCache finds it.
        putCache(fileName, cache);
        intent.putExtra("com.example.app.extra.FILENAME", fileName);

        // saveStartTime, not the time of the result, later becomes lastSaveTime.
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this /* Context */, intent);
    }

    /**
     * Starts AudioCacheLoader for fileName unless that same file is already loading. The result
     * arrives at AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this /* Context */, AudioCacheLoader.class);
        intent.putExtra("com.example.app.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // Starting the load here satisfies any deferred request for the same file, so the saver
        // receiver will not start it a second time.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Stores a map under fileName in the shared table; passing null removes that entry. An empty
     * name is ignored.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // The table is created on first use. ConcurrentHashMap allows no null keys or values,
        // which the checks above and below respect.
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }

        if (cache != null) {
            cachesByName.put(fileName, cache);
        } else {
            cachesByName.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any map has been stored, or when no map exists for
     * the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName == null || fileName.length() <= 0 || cachesByName == null
                ? null
                : cachesByName.get(fileName);
    }

    /**
     * Makes fileName the current cache file. If a map is registered for it, that map is reused;
     * otherwise a fresh map is registered and a load is started to fill it.
     */
    final void setCurrentFile(String fileName, boolean loadFile) {
        AudioCacheMap savedCache = getCache(fileName);

        // The new empty map is registered before the load starts, so the loader's result can later
        // be found under the same name.
        if (savedCache == null) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            putCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            // A reused map may have been built by another component, so this service's listeners
            // are attached to it before it becomes current.
            savedCache.deleteListener = deleteListener;
            savedCache.statusListener = cacheStatusListener;
            // With loadFile set, entries from the map being replaced are merged into the stored
            // one. Without this, state gathered in the current map would be dropped.
            if (loadFile && currentCache != null && savedCache != currentCache) {
                savedCache.merge(currentCache);
            }
            currentCache = savedCache;
        }
        currentFileName = fileName;
    }

    /**
     * Both times start at 0, so a new service reports no changes until a status change or a load
     * stamps lastUpdateTime.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * ArraySet keeps one copy of each key, so adding a key that is already pending changes
     * nothing.
     */
    private void addPending(String accessKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(accessKey);
    }

    final boolean isPending(String accessKey) {
        return pendingDownloads != null
                && accessKey != null
                && pendingDownloads.contains(accessKey);
    }

    /**
     * Queues a download with no overwrite and no autoplay. The result follows startDownload.
     */
    public final boolean requestDownload(String accessKey) {
        return startDownload(accessKey, false, false, null);
    }

    /**
     * The builder is made once and reused. Each download's progress only changes its text and
     * progress bar before build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when its file is already cached on disk, or
     * when a download was queued. Returns false when there is no cache, the key is empty or
     * storage cannot be written.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Do not queue the same request twice
        if (isPending(fromUri)) {
            return true;
        }

        // A null currentCache, for example after onDestroy, makes the call fail with false.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // An entry marked as cached whose file is gone from disk falls through and is
            // downloaded again.
            if (!overwrite && currentCache.isCached(fromUri)) {
                // The file already exists in the cache.
                String fileName = currentCache.getPath(fromUri);
                File file = new File(fileName);
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyCached(fromUri, fileName);
                    return true;
                }
            }
            // The foreground notification is raised before the downloader starts, and
            // activeDownloads goes up by one here.
            if (StorageUtils.isWritable()) {
                // Only a download handed to the downloader counts, so its end event takes it away.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // Marking the entry QUEUED also triggers the status listener, which stamps
                // lastUpdateTime.
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                String dir = currentCache.getDirectory();
                new File(dir).mkdirs();
                // The new file name is stored in the entry before the intent is built, so getPath
                // below returns the target path inside the cache directory.
                String toUri = currentCache.createFileName(fromUri);
                currentCache.setFileName(fromUri, toUri);
                Intent intent = new Intent(this /* Context */, FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.app.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                // The downloader sends back the current file name with every event. The receiver
                // compares it with currentFileName to tell whether the event belongs to the cache
                // that is current at that time.
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.app.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always gets false here. The overwrite argument only decides
                // whether the already-cached check above is skipped.
                intent.putExtra("com.example.app.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(intent);

                // The key is marked pending only after the downloader has been started. isPending
                // at the top then drops repeat requests.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when nothing can be done: no cache, an empty key, storage not writable, or an
     * entry not marked cached. Returns true when the entry has no path, or once removal has
     * started or finished, so true does not mean the file was deleted.
     */
    public final boolean deleteCachedFile(String accessKey) {
        if (currentCache == null || accessKey == null
                || accessKey.length() <= 0 || !StorageUtils.isWritable()
                || !currentCache.isCached(accessKey)) {
            return false;
        }
        // An empty path means there is no file to remove, so the method reports success without
        // changing the entry.
        final String fileName = currentCache.getPath(accessKey);
        if (fileName == null || fileName.length() <= 0) {
            return true;
        }

        // An existing file is deleted asynchronously. The entry is unmarked and reset to READY
        // only if the delete succeeds.
        if (new File(fileName).exists()) {
            // The callback may come after onDestroy has cleared currentCache.
            final AudioCacheMap cache = currentCache;
            DeleteFileTask deleteTask = new DeleteFileTask(
                    new DeleteFileTask.Callback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cache.setCached(accessKey, false);
                                cache.setStatus(accessKey, CacheItem.Status.READY);
                                broadcastDeleted(accessKey, fileName);
                            } else {
                                broadcastErrorMessage(accessKey, getString(R.string.unable_to_delete_file, fileName));
                            }
                        }
                    });

            deleteTask.execute(new String[]{fileName});
        } else {
            // If the file is already gone, the entry is updated at once and no DELETED broadcast
            // is sent.
            currentCache.setCached(accessKey, false);
            currentCache.setStatus(accessKey, CacheItem.Status.READY);
        }

        return true;
    }

    /**
     * Tells local receivers that the named cache file has been loaded into the current map.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri,
            String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message. Saver, loader and
     * downloader failures use it when there is no file-specific text to send.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast that carries a readable message and the key or file it concerns.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.app.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records in private shared preferences that the named cache file is gone. The key is
     * "notfound_" followed by the file name. apply() writes in the background, so the method
     * returns before the write reaches storage.
     */
    private static void markNotFound(Context context, String loadedFileName) {
        if (loadedFileName == null || loadedFileName.length() <= 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);

        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        if (editor == null) {
            return;
        }

        editor.putBoolean("notfound_" + loadedFileName, true);
        editor.apply();
    }

    /**
     * Each accessor below falls back to an empty string, an empty item or false when currentCache
     * is null, as after onDestroy.
     */
    public final String getCacheDirectory() {
        return currentCache != null
                ? currentCache.getDirectory()
                : "";
    }

    /**
     * CacheItem.empty() is returned when there is no cache, so callers always receive an item.
     */
    public final CacheItem getCacheItem(String accessKey) {
        return currentCache != null
                ? currentCache.getItem(accessKey)
                : CacheItem.empty();
    }

    public final boolean isFileLoaded(String accessKey) {
        return currentCache != null
                ? currentCache.hasItem(accessKey)
                : false;
    }

    public final boolean isFileCached(String accessKey) {
        return currentCache != null
                ? currentCache.isCached(accessKey)
                : false;
    }

    /**
     * Setters do nothing when there is no cache. Changes that reach the map go through its status
     * listener where the map reports them.
     */
    public final void setFileComplete(String accessKey, boolean complete) {
        if (currentCache != null) {
            currentCache.setCached(accessKey, complete);
        }
    }

    public final void setFileProgress(String accessKey, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(accessKey, progress);
        }
    }

    public final void setFileStatus(String accessKey, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(accessKey, status);
        }
    }

    public final void setFileProgressStatus(String accessKey, int progress,
            CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(accessKey, progress, status);
        }
    }

    public final String getFilePath(String accessKey) {
        return currentCache != null
                ? currentCache.getPath(accessKey)
                : "";
    }

    public final String getFileName(String accessKey) {
        return currentCache != null
                ? currentCache.getFileName(accessKey)
                : "";
    }

    /**
     * Translates downloader events into cache state. Events for downloads started under another
     * cache file are accepted only when the current map also has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The file name that startDownload put on the request, sent back with each event.
            String audioCacheFileName = intent.getStringExtra(
                    "com.example.app.extra.AUDIO_CACHE_FILENAME");

            boolean isCurrentFile = audioCacheFileName != null
                    && audioCacheFileName.equals(currentFileName);

            // The key is added to pending again here, so a download started outside startDownload
            // is also tracked from now on.
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || !isCurrentFile && !currentCache.hasItem(fromUri)) {
                    return;
                }

                String toPath = intent.getStringExtra(
                        "com.example.app.extra.TO_PATH");

                currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPending(fromUri);
                broadcastDownloading(fromUri, toPath);

            } else if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // DOWNLOADED can run both blocks below: the first updates the current map, and the
                // second passes the result on to the updater when the download belonged to another
                // cache file.
                String fromUri = intent.getStringExtra(
                        "com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Marks the entry complete and DOWNLOADED, runs the autoplay action if one was
                // sent, and then frees the pending slot.
                if (isCurrentFile || currentCache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(
                            "com.example.app.extra.TO_PATH");

                    currentCache.setCached(fromUri, true /* complete */);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(
                            "com.example.app.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is skipped without error, and the download still
                    // counts as finished.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.example.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    // This must be computed before the key is removed from pendingDownloads just
                    // below; after removal, isPending would always be false.
                    boolean wasPending = isCurrentFile
                            || isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Only downloads counted when they started lower the counter. Example: two
                    // queued downloads give 2, the first to end gives 1 and the notification
                    // stays, the second gives 0, saves and removes it.
                    if (wasPending) {
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }

                // The downloaded file belongs to another cache file, so AudioCacheUpdater records
                // it there. All of the downloader's extras are copied over, and the cache name,
                // key and path are set explicitly.
                if (!isCurrentFile) {
                    String toPath = intent.getStringExtra(
                            "com.example.app.extra.TO_PATH");

                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
                        if (fromUri != null && !fromUri.isEmpty()) {
                            if (toPath != null && !toPath.isEmpty()) {
                                Intent updaterIntent = new Intent(
                                        "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", // action
                                        null,
                                        getApplicationContext(), // Context
                                        AudioCacheUpdater.class);
                                if (intent != null) {
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                updaterIntent.putExtra("com.example.app.extra.KEY", fromUri);
                                updaterIntent.putExtra("com.example.app.extra.PATH", toPath);

                                // Its SAVED, CANCELLED or ERROR result arrives at
                                // AudioCacheUpdaterReceiver.
                                ContextCompat.startForegroundService(AudioCacheService.this /* Context */, updaterIntent);
                            }
                        }
                    }
                }

            } else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || !isCurrentFile && !currentCache.hasItem(fromUri)) {
                    return;
                }

                long bytesDownloaded = intent.getLongExtra(
                        "com.example.app.extra.PROGRESS_BYTES", 0);

                long contentLength = intent.getLongExtra(
                        "com.example.app.extra.TOTAL_BYTES", 0);

                String toPath = intent.getStringExtra(
                        "com.example.app.extra.TO_PATH");

                // The notification shows only the last path part. Example:
                // "/data/files/cache/a7.mp3" becomes "a7.mp3", and a path with only backslashes is
                // split at the last backslash.
                String displayName = "";
                if (toPath != null) {
                    int slashIndex = toPath.lastIndexOf('/');
                    if (slashIndex < 0) {
                        slashIndex = toPath.lastIndexOf('\\');
                    }
                    if (slashIndex >= 0) {
                        displayName = toPath.substring(slashIndex + 1);
                    } else {
                        displayName = toPath;
                    }
                }
                // Byte counts go straight into the progress bar as its maximum and current value.
                // A missing TOTAL_BYTES defaults to 0.
                Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress(
                                (int) contentLength, // max
                                (int) bytesDownloaded,
                                false // indeterminate
                        )
                        .build();

                // The same notification id as startForeground, so progress replaces the foreground
                // notification's content.
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || !isCurrentFile && !currentCache.hasItem(fromUri)) {
                    return;
                }

                // The entry is marked CANCELLED even when the download was not counted. The
                // counter is lowered only for pending or current-file downloads.
                currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true /* removeNotification */);
                    }
                }

            } else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || !isCurrentFile && !currentCache.hasItem(fromUri)) {
                    return;
                }

                // The entry is marked ERROR. A message sent by the downloader travels on with the
                // key; otherwise a plain ERROR broadcast is sent.
                currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                String errorMessage = intent.getStringExtra(
                        "com.example.app.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    localBroadcastManager.sendBroadcast(new Intent(
                            "com.example.app.AudioCache.broadcast.ERROR")
                            .setAction("com.example.app.AudioCache.broadcast.ERROR")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage)
                            .putExtra("com.example.app.extra.FILE", fromUri));
                } else {
                    broadcastError();
                }
                // Same bookkeeping as for a cancel: free the pending slot and, on the last active
                // download, save and leave the foreground.
                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true /* removeNotification */);
                    }
                }
            }
        }
    }

    /**
     * Tells local receivers that the downloader has started writing the key to the given path.
     */
    void broadcastDownloading(String accessKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", accessKey);
        intent.putExtra("com.example.app.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from AudioCacheSaver. Results for any file other than savingFileName are
     * ignored, so only the latest save request is acted on.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only SAVED moves lastSaveTime; cancel and error keep the changes marked unsaved, so
            // a later saveIfChanged tries again.
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }

                // Only a confirmed save advances lastSaveTime, which clears hasUnsavedChanges, and
                // only to the save's start: a change made while it ran stays unsaved.
                lastSaveTime = saveStartTime;

                localBroadcastManager.sendBroadcast(new Intent(
                        "com.example.app.AudioCache.broadcast.SAVED")
                        .setAction("com.example.app.AudioCache.broadcast.SAVED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.example.app.extra.FILENAME", fileName));

                // Clearing the name allows the next save of any file, including this one.
                savingFileName = "";

                // Load the next cache if it has been requested
                // while the saver was working on another file.
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }

            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save reports CANCELLED with the file name and frees the saver slot.
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }

                broadcastCancelled(fileName);
                savingFileName = "";

                // Load the next cache if it has been requested
                // while the saver was working on another file.
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }

            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save sends the plain ERROR broadcast; the message and file name are not
                // passed on.
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }

                broadcastError();
                savingFileName = "";

                // Load the next cache if it has been requested
                // while the saver was working on another file.
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A result normally concerns loadingFileName. With
     * MERGE_AND_DELETE it concerns a stored file that is folded into the current cache and then
     * removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                // In merge-and-delete mode the loaded map replaces the current one, keeping the
                // current entries through merge.
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // Nothing happens when the loaded file is the current file or no map was
                    // stored under its name; the method returns without a LOADED broadcast.
                    if (!fileName.equals(currentFileName)) {
                        AudioCacheMap savedCache = getCache(fileName);
                        if (savedCache != null) {
                            if (savedCache != null) {
                                savedCache.deleteListener = deleteListener;
                                savedCache.statusListener = cacheStatusListener;
                                if (savedCache != currentCache && currentCache != null) {
                                    savedCache.merge(currentCache);
                                }
                                currentCache = savedCache;
                                // The merged map is then registered under currentFileName, the
                                // current file, not under the loaded file's name.
                                putCache(currentFileName, currentCache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; that file is deleted asynchronously if it exists.
                            File file = getFileStreamPath(fileName);
                            String filePath = file.getAbsolutePath();

                            if (file.exists()) {
                                DeleteFileTask deleteTask = new DeleteFileTask(
                                        new DeleteFileTask.Callback() {
                                            @Override
                                            public final void onResult(boolean success) {
                                                // The result is not used.
                                            }
                                        });

                                deleteTask.execute(new String[]{filePath});
                            }

                            // The loaded file is also marked not found in preferences.
                            markNotFound(AudioCacheService.this, fileName);

                            // Remove the saved cache because it's been copied to the current cache
                            // and has been deleted.
                            if (fileName != null && fileName.length() > 0) {
                                if (cachesByName != null) {
                                    cachesByName.remove(fileName);
                                }
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }

                    // Stamping the time makes hasUnsavedChanges true, so the merged result is
                    // written by the next save under the current file.
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                } else {
                    // A load that finishes after the user switched to another file is ignored.
                    if (fileName.equals(currentFileName)) {
                        // loadFile is true here, so entries already in the current map are merged
                        // into the loaded one instead of being lost.
                        setCurrentFile(fileName, true /* loadFile */);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    // The load has ended either way, so a later request may load the file again.
                    if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load reports CANCELLED and frees the loader slot, but only for the
                // file that is loading.
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }

                broadcastCancelled(fileName);
                loadingFileName = "";

            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // FILE_NOT_FOUND in merge-and-delete mode only records the missing file in
                // preferences. The current cache and loadingFileName stay as they are.
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                // A normal missing file sends the plain ERROR broadcast and frees the loader slot.
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }

                broadcastError();
                loadingFileName = "";

            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // A loader error in merge-and-delete mode is dropped without any broadcast.
                // Otherwise it is treated like a missing file.
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    return;
                }

                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }

                broadcastError();
                loadingFileName = "";

            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads stored in a cache file other than the
     * current one. It finishes their pending and counter bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A result without a key is ignored, and the autoplay action is not run.
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String accessKey = intent.getStringExtra("com.example.app.extra.KEY");
                if (accessKey == null || accessKey.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.example.app.extra.PATH");

                // The autoplay extras come from the downloader's intent, which was copied into the
                // updater request.
                boolean hasAutoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                if (hasAutoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException cex) {
                        }
                    }
                }

                // A pending key gives up its pending slot and its count toward activeDownloads. A
                // key that was not pending only gets the DOWNLOADED broadcast.
                if (isPending(accessKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(accessKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(accessKey, path);
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true /* removeNotification */);
                    }
                } else {
                    broadcastDownloaded(accessKey, path);
                }

            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error send no broadcast of their own here; they only free the pending
                // slot and the counter for a pending key.
                String accessKey = intent.getStringExtra("com.example.app.extra.KEY");
                if (accessKey != null && accessKey.length() > 0 && isPending(accessKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(accessKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true /* removeNotification */);
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String accessKey = intent.getStringExtra("com.example.app.extra.KEY");
                if (accessKey != null && accessKey.length() > 0 && isPending(accessKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(accessKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true /* removeNotification */);
                    }
                }
            }
        }
    }

}
