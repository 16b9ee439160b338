/*
 * Keeps a working cache map for the current cache file, answers queries and edits against it, and
 * relays download, save and load results as local broadcasts. Clients call the public methods
 * through the binder from onBind, or send start intents that onStartCommand dispatches. Downloads
 * go to FileDownloader, saves to AudioCacheSaver and loads to AudioCacheLoader. Their result
 * broadcasts come back to the inner receivers, which update currentMap, downloadingFiles and
 * foregroundCount. Maps pass between the service and those helpers by file name through the static
 * cacheMaps registry. Unsaved changes are tracked by comparing lastChangedTime with lastSavedTime.
 */
package cloud.torviria.nasseralghamidi;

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

/**
 * Every piece of instance state is used by the lifecycle methods, the binder methods and the inner
 * receivers. LocalBroadcastManager delivers to those receivers on the main thread, after
 * sendBroadcast returns. Each query or edit goes to currentMap and has a fixed fallback when it is
 * null, which happens after onDestroy.
 */
public class AudioCacheService extends Service
    implements AudioCacheControl
{

    /**
     * Field initializers run before this body, so deleteCallback is already set when the first map
     * is built. The map built here gets its status listener only in onCreate, once
     * broadcastManager exists.
     */
    public AudioCacheService()
    {
        currentFileName = "";
        pendingFileName = "";
        foregroundCount = 0;
        currentMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
        // Wraps each status change of the current map. It sends a STATUS_CHANGE local broadcast
        // with the enum name and the URI, then forwards the change to statusListener when one is
        // set.
        cacheStatusCallback = new AudioCacheControl.StatusListener() {

            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheStatus status)
            {
                // Any status change marks the cache dirty, so hasChangedSinceSave returns true
                // until a save started after it reports SAVED.
                lastChangedTime = System.currentTimeMillis();
                // The status travels as CacheStatus.name(), for example "DOWNLOADING", so a
                // receiver must map it back with valueOf.
                Intent intent = new Intent();
                intent.setAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("cloud.torviria.nasseralghamidi.extra.STATUS", status.name());
                intent.putExtra("cloud.torviria.nasseralghamidi.extra.FILE", uri);
                broadcastManager.sendBroadcast(intent);
                if(statusListener != null)
                    statusListener.onStatusChanged(uri, status);
            }
        };
    }

    /**
     * The same 1024 limit is passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Each call adds one to foregroundCount. The receivers subtract one per finished tracked
     * download and call stopForeground only at zero. So with two downloads running, the
     * notification stays until both report back.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save check runs at once. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED set is sent, which may create the service first. A fresh instance has
     * lastChangedTime and lastSavedTime both 0, so hasChangedSinceSave is false and nothing is
     * saved.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if(service != null) {
            service.saveIfChanged();
        } else {
            // The intent carries no FILENAME extra, so onStartCommand falls back to
            // currentFileName.
            Intent intent = new Intent("cloud.torviria.nasseralghamidi.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.torviria.nasseralghamidi.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Registry shared by all instances and by name-based helpers. An empty name is ignored, and a
     * null map removes the entry, because ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map)
    {
        if(fileName == null || fileName.length() <= 0)
            return;
        // Created on first use, so getCacheMap returns null for every name until some map has been
        // registered.
        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if(map != null)
            cacheMaps.put(fileName, map);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * Records in private preferences that fileName has no file to merge. loadAndMerge checks this
     * flag and does not start the loader for that name again. apply() writes to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if(editor == null) {
            return;
        } else {
            editor.putBoolean("notfound_" + fileName, true);
            editor.apply();
            return;
        }
    }

    /**
     * A save is refused for an empty name, a null map, or a name whose save is still running. The
     * saver receiver acts only on results whose name equals savingFileName, which is reset to ""
     * when SAVED, CANCELLED or ERROR arrives.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if(fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName)) {
            return;
        } else {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is published in cacheMaps under
            // that name before the saver starts.
            putCacheMap(fileName, map);
            intent.putExtra("cloud.torviria.nasseralghamidi.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver starts. On SAVED it becomes lastSavedTime, so edits made
            // during the save still count as unsaved.
            saveStartedTime = System.currentTimeMillis();
            // On API 26 and later ContextCompat calls startForegroundService, and on older
            // versions plain startService.
            ContextCompat.startForegroundService(this, intent);
            return;
        }
    }

    /**
     * Makes fileName the current file. With no registered map, a placeholder is registered and
     * filled by an async load: an empty one, or with merge set the previous map itself. With merge
     * set, the previous map's entries are merged into the one found for fileName.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if(map == null) {
            // The placeholder is usable at once. Changes made before the load completes are merged
            // when the LOADED result calls this again with merge set.
            if(!merge || currentMap == null)
                currentMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
            currentMap.statusListener = cacheStatusCallback;
            putCacheMap(fileName, currentMap);
            loadFile(fileName);
        } else {
            // A map taken from cacheMaps may have been created without this service's callbacks,
            // so both are attached before it becomes current.
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheStatusCallback;
            // After a load, cacheMaps may still hold the same placeholder that is currentMap. In
            // that case the map != currentMap check stops a map from merging into itself.
            if(merge && currentMap != null && map != currentMap)
                map.mergeFrom(currentMap);
            currentMap = map;
        }
        // Set in both branches, after currentMap, so currentFileName always names the file whose
        // map is current.
        currentFileName = fileName;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if(fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        } else {
            return cacheMaps.get(fileName);
        }
    }

    /**
     * Saves currentMap under currentFileName only when it is dirty. If no file has been chosen
     * yet, startSaver refuses the empty name.
     */
    private void saveIfChanged() {
        if(hasChangedSinceSave()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Sent instead of DOWNLOADED when a requested URI is already on disk, with the same FROM_URI
     * and TO_PATH extras.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", uri);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares wall-clock milliseconds. lastSavedTime is set when the saver reports SAVED, to the
     * time that save started, so changes made while it ran still count as unsaved.
     */
    private boolean hasChangedSinceSave() {
        // Example: a change at 1000 ms and a save started at 1500 ms; another change at 1700 ms,
        // then SAVED. lastSavedTime becomes 1500, and 1700 > 1500 keeps the cache dirty.
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Built once and reused, so PROGRESS updates change the same builder. The channel id
     * "audio_cache" matches the channel created in onCreate. setOnlyAlertOnce keeps repeated
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Always saves currentMap, whatever name is given. switchCurrentFile calls it before
     * currentMap changes, so the outgoing map is written under the outgoing name.
     */
    private void saveFileInCache(String fileName) {
        startSaver(fileName, currentMap);
    }

    /**
     * The set is created on demand. The receivers set it back to null when it empties, which is
     * why isPending checks for null.
     */
    private void addDownloading(String uri) {
        if(downloadingFiles == null)
            downloadingFiles = new ArraySet<>();
        downloadingFiles.add(uri);
    }

    /**
     * Returns -1 when no map exists, for example after onDestroy.
     */
    @Override
    public final int getProgress(String uri)
    {
        if(currentMap != null)
            return currentMap.getProgress(uri);
        else
            return -1;
    }

    /**
     * The setters here do nothing when currentMap is null.
     */
    public final void setProgress(String uri, int progress)
    {
        if(currentMap != null)
            currentMap.setProgress(uri, progress);
    }

    public final void setProgressState(String uri, int progress, CacheItem.CacheStatus status)
    {
        if(currentMap != null)
            currentMap.setProgressState(uri, progress, status);
    }

    public final void setState(String uri, CacheItem.CacheStatus status)
    {
        if(currentMap != null)
            currentMap.setState(uri, status);
    }

    /**
     * Announces a finished download, with the source URI and the final path.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", uri);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * No overwrite and no autoplay PendingIntent.
     */
    public final boolean downloadFile(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already downloading, is already on disk, or a download was
     * started. It returns false with no map, an empty URI, or no connection. The pending check
     * comes first, so a repeated request neither queues a second download nor raises
     * foregroundCount.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPending(uri))
            return true;
        if(currentMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // The shortcut needs the map to report the entry available and the file to still exist. If
        // the file has vanished, the code goes on to download it again.
        if(!overwrite && currentMap.isAvailable(uri)) {
            String path = currentMap.getFilePath(uri);
            File file = new File(path);
            if(file.exists()) {
                currentMap.setState(uri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        // Connectivity is checked only after the cache shortcut, so cached files are still
        // reported while offline.
        if(!ConnectivityChecker.isConnected())
            return false;
        // QUEUED is set before the downloader starts, so cancelDownload, which acts only on QUEUED
        // or DOWNLOADING, can cancel at once.
        currentMap.setState(uri, CacheItem.CacheStatus.QUEUED);
        // Creates the map's cache directory if it is missing, before the download begins.
        File cacheDirectory = new File(currentMap.getCacheDirectory());
        cacheDirectory.mkdirs();
        // The temp path is stored in the map entry, while TO_PATH below gets the final file path.
        String tempPath = currentMap.getTempPath(uri);
        currentMap.setTempPath(uri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", uri);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH", currentMap.getFilePath(uri));
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY", autoplay);
        // The tag lets the download outlive a later switchCurrentFile; FileDownloaderReceiver
        // compares it with currentFileName.
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null)
            intent.putExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("cloud.torviria.nasseralghamidi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Raised only here, where the downloader starts, so each download that a finish path
        // lowers again raises foregroundCount once. The same notification id is reused, so
        // repeated calls replace one notification.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        // Added after the service start, so isPending returns true for this URI from here until a
        // receiver removes it.
        addDownloading(uri);
        return true;
    }

    @Override
    public final CacheItem.CacheStatus getState(String uri) {
        if(currentMap != null) {
            return currentMap.getState(uri);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory() {
        if(currentMap != null) {
            return currentMap.getCacheDirectory();
        } else {
            return "";
        }
    }

    /**
     * Sent when a cached file was removed, from deleteCachedFile or from the map's delete
     * callback.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", uri);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets or clears the cached flag on the URI's entry, and does nothing without a map.
     */
    public final void setCacheFlag(String uri, boolean cached) {
        if(currentMap != null) {
            currentMap.setCached(uri, cached);
        }
    }

    /**
     * A generic error with an empty FILE extra and no message. The load and save receivers use it
     * when no URI applies.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for fileName unless that name is already loading. loadingFileName is
     * cleared by the loader receiver.
     */
    final void loadFile(String fileName) {
        if(fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        } else {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("cloud.torviria.nasseralghamidi.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Once a name is loading, it is no longer pending, so the saver receivers will not
            // start it a second time.
            if(fileName.equals(pendingFileName))
                pendingFileName = "";
            return;
        }
    }

    /**
     * An error tied to one URI, with a readable message.
     */
    final void broadcastErrorFor(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.ERROR_MESSAGE", message);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader in MERGE_AND_DELETE mode, and AudioCacheLoaderReceiver handles the result.
     * Names flagged not-found and the current file are skipped. This path never sets
     * loadingFileName, so it can run beside a normal load; its results are told apart by the
     * MERGE_AND_DELETE extra.
     */
    public final void loadAndMerge(String fileName) {
        if(fileName.length() <= 0)
            return;
        boolean notFound = false;
        if(fileName.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null)
                notFound = preferences.getBoolean("notfound_" + fileName, false);
        }
        if(notFound || fileName.equals(currentFileName)) {
            return;
        } else {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("cloud.torviria.nasseralghamidi.extra.FILENAME", fileName);
            intent.putExtra("cloud.torviria.nasseralghamidi.extra.MERGE_AND_DELETE", true);
            startService(intent);
            return;
        }
    }

    /**
     * With a map and the same name, nothing happens. With a map and a non-empty current name, the
     * outgoing map is registered and saved, then the new file is set without merging. With a map
     * but no current name yet, the new file is set with merge, so entries gathered before any file
     * was chosen carry over. With no map, the new file is set without merging.
     */
    public final void switchCurrentFile(String fileName) {
        if(fileName.length() <= 0) {
            return;
        }
        if(currentMap != null) {
            if(fileName.equals(currentFileName))
                return;
            if(currentFileName != null && currentFileName.length() > 0) {
                putCacheMap(currentFileName, currentMap);
                saveFileInCache(currentFileName);
            } else {
                setCurrentFile(fileName, true);
                return;
            }
        }
        setCurrentFile(fileName, false);
    }

    /**
     * True from startDownload or a DOWNLOADING broadcast until a finish broadcast removes the URI.
     */
    final boolean isPending(String uri) {
        return downloadingFiles != null && uri != null && downloadingFiles.contains(uri);
    }

    /**
     * Acts only while the URI is QUEUED or DOWNLOADING; other states are left alone. The outcome
     * comes back as a CANCELLED broadcast from FileDownloader, which FileDownloaderReceiver
     * handles.
     */
    public final void cancelDownload(String uri) {
        if(currentMap == null || uri == null || uri.length() <= 0)
            return;
        CacheItem.CacheStatus status = currentMap.getState(uri);
        if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
        {
            Intent intent = new Intent("cloud.torviria.nasseralghamidi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", uri);
            intent.putExtra("cloud.torviria.nasseralghamidi.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("cloud.torviria.nasseralghamidi.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false with no map, an empty URI, no connection, or an entry that is not available.
     * Otherwise it returns true before any deletion finishes, and the outcome arrives later as
     * DELETED or ERROR. If the file is already gone, the flags are reset at once and no broadcast
     * is sent.
     */
    public final boolean deleteCachedFile(String uri) {
        if(currentMap == null || uri == null || uri.length() <= 0 || !ConnectivityChecker.isConnected() || !currentMap.isAvailable(uri))
            return false;
        final String filename = currentMap.getFilePath(uri);
        if(filename != null && filename.length() > 0) {
            File file = new File(filename);
            if(file.exists()) {
                AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {

                    @Override
                    public final void onDeleted(boolean deleted) {
                        if(deleted) {
                            // The entry is kept but marked not cached, and its state goes back to
                            // READY.
                            currentMap.setCached(uri, false);
                            currentMap.setState(uri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(uri, filename);
                        } else {
                            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, filename));
                        }
                    }
                });
                deleter.execute(filename);
            } else {
                currentMap.setCached(uri, false);
                currentMap.setState(uri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    public final CacheItem getCacheItem(String uri) {
        if(currentMap != null) {
            return currentMap.getCacheItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasEntry(String uri) {
        if(currentMap != null) {
            return currentMap.hasEntry(uri);
        } else {
            return false;
        }
    }

    public final boolean isAvailable(String uri)
    {
        if(currentMap != null)
            return currentMap.isAvailable(uri);
        else
            return false;
    }

    public final String getFilePath(String uri)
    {
        if(currentMap != null)
            return currentMap.getFilePath(uri);
        else
            return "";
    }

    public final String getFileKey(String uri)
    {
        if(currentMap != null)
            return currentMap.getFileKey(uri);
        else
            return "";
    }

    /**
     * Announces that a load or merge result has been applied to the current map.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A binding client gets this instance through LocalBinder and calls the public methods
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before anything can fire cacheStatusCallback, since that callback sends
        // through broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On API 26+ the channel must exist before startForeground posts the notification.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The constructor already built a map, so this replaces it only if it is null or the
        // shared EMPTY_MAP.
        if(currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP)
            currentMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
        currentMap.statusListener = cacheStatusCallback;
        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance does not register it twice. The saver and loader name guards are reset
        // together with their receivers.
        if(downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if(saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("cloud.torviria.nasseralghamidi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("cloud.torviria.nasseralghamidi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("cloud.torviria.nasseralghamidi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFileName = "";
        }
        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("cloud.torviria.nasseralghamidi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("cloud.torviria.nasseralghamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("cloud.torviria.nasseralghamidi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("cloud.torviria.nasseralghamidi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }
        if(updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("cloud.torviria.nasseralghamidi.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("cloud.torviria.nasseralghamidi.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("cloud.torviria.nasseralghamidi.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no result can touch state during teardown.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while currentMap is still set. startSaver puts the map into cacheMaps before
        // the reference is dropped below. The SAVED result is no longer received, since its
        // receiver is already gone.
        saveIfChanged();
        if(currentMap != null)
        {
            // The map may stay in cacheMaps after this, so its callbacks are cut so it no longer
            // calls into this destroyed instance.
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Only the framework's default handling; no cache memory is released here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START needs no handling beyond the service being created. SET_ITEM is recognised and
        // does nothing, and unknown actions fall through and are ignored.
        String action = intent.getAction();
        if(!action.equals("cloud.torviria.nasseralghamidi.AudioCache.action.START"))
            if(action.equals("cloud.torviria.nasseralghamidi.AudioCache.action.SAVE_CACHE"))
            {
                String fileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME");
                if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
                // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
                // hasChangedSinceSave is true.
                if(!intent.getBooleanExtra("cloud.torviria.nasseralghamidi.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                    saveFileInCache(fileName);
            } else
            if(action.equals("cloud.torviria.nasseralghamidi.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME");
                if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
                // loadFile ignores an empty name or the name already loading.
                loadFile(fileName);
            } else
            if(!action.equals("cloud.torviria.nasseralghamidi.AudioCache.action.SET_ITEM"))
            {
                if(action.equals("cloud.torviria.nasseralghamidi.AudioCache.action.DOWNLOAD"))
                {
                    String uri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("cloud.torviria.nasseralghamidi.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY_INTENT");
                    // overwrite and autoplay default to false when the extras are missing, and
                    // autoplayIntent to null.
                    startDownload(uri, overwrite, autoplay, autoplayIntent);
                } else
                if(action.equals("cloud.torviria.nasseralghamidi.AudioCache.action.DELETE"))
                {
                    String uri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
                    deleteCachedFile(uri);
                }
            }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Only the framework's default handling.
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Used by the loader and saver receivers when a load or save for the tracked name was
     * cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.nasseralghamidi.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Size limit passed to every AudioCacheMap this service creates.
     */
    private static final int MAX_CACHE_SIZE = 1024;
    /**
     * Static, so it is shared by every instance and outlives any one of them. Keys are cache file
     * names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or "" when none.
     */
    private String savingFileName;
    private long saveStartedTime;
    private long lastChangedTime;
    /**
     * Set on SAVED to saveStartedTime, not to the time SAVED arrived.
     */
    private long lastSavedTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The working map that every query and edit uses. It is null only after onDestroy.
     */
    private AudioCacheMap currentMap;
    /**
     * "" until switchCurrentFile first picks a file.
     */
    private String currentFileName;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs with a tracked download. It is null rather than empty when no download is tracked.
     */
    private Set<String> downloadingFiles;
    /**
     * Never below zero, since each decrement is clamped back to 0.
     */
    private int foregroundCount;
    /**
     * Name to load after the running save ends; loadFile and the saver receivers clear it.
     */
    private String pendingFileName;
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the normal load in progress, or "" when none. Merge loads do not use it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to each map this service makes current. It turns the map's delete results into DELETED
     * or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

        @Override
        public final void onDeleteResult(String uri, String path, boolean deleted)
        {
            if(deleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
   
    private AudioCacheControl.StatusListener cacheStatusCallback;
    /**
     * Optional extra listener. cacheStatusCallback calls it after broadcasting, and only when it
     * is not null.
     */
    private AudioCacheControl.StatusListener statusListener;

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the current one. KEY holds the source URI and PATH the
     * downloaded file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("cloud.torviria.nasseralghamidi.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.PATH");
                    if(intent.getBooleanExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e) { }
                    }
                    // If currentMap knew the URI, the DOWNLOADED branch already removed it and
                    // lowered the count, so isPending is false here and only the broadcast is
                    // repeated. If currentMap did not know it, the URI is still pending, and this
                    // is where the count is lowered.
                    if(isPending(key))
                    {
                        downloadingFiles.remove(key);
                        if(downloadingFiles.isEmpty())
                            downloadingFiles = null;
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if(foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if("cloud.torviria.nasseralghamidi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.KEY");
                // CANCELLED and ERROR from the updater change no map state. They only stop
                // tracking a still-pending key and lower the count.
                if(key != null && key.length() > 0 && isPending(key))
                {
                    if(downloadingFiles != null)
                    {
                        downloadingFiles.remove(key);
                        if(downloadingFiles.isEmpty())
                            downloadingFiles = null;
                    }
                    foregroundCount--;
                    if(foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if("cloud.torviria.nasseralghamidi.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key))
                {
                    if(downloadingFiles != null)
                    {
                        downloadingFiles.remove(key);
                        if(downloadingFiles.isEmpty())
                            downloadingFiles = null;
                    }
                    foregroundCount--;
                    if(foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. A result is
     * applied when its tag names the current file or currentMap already has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The tag is the cache file that was current when the download started. isCurrentFile
            // tells whether that file is still current, so results for a file the user has since
            // switched away from can be told apart.
            String cacheFileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;
            if(cacheFileName != null)
                isCurrentFile = cacheFileName.equals(currentFileName);
            // This branch is separate from the else-if chain below, but the actions differ, so at
            // most one branch runs per broadcast.
            if("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentFile || currentMap.hasEntry(uri)))
                {
                    String path = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH");
                    currentMap.setState(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adding again changes nothing if the URI is already in the set, and this
                    // branch does not raise foregroundCount.
                    addDownloading(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI", uri);
                    broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
                if(uri != null && uri.length() > 0)
                {
                    if(isCurrentFile || currentMap.hasEntry(uri))
                    {
                        String path = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH");
                        currentMap.setCached(uri, true);
                        currentMap.setState(uri, CacheItem.CacheStatus.DOWNLOADED);
                        if(intent.getBooleanExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.nasseralghamidi.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e) { }
                        }
                        // Worked out before the URI is removed, because removal would make
                        // isPending false.
                        boolean tracked = isCurrentFile || isPending(uri);
                        if(downloadingFiles != null)
                        {
                            downloadingFiles.remove(uri);
                            if(downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        broadcastDownloaded(uri, path);
                        if(tracked)
                        {
                            foregroundCount--;
                            if(foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!isCurrentFile)
                    {
                        // The download belongs to another cache file, so that file is updated separately
                        String path = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH");
                        // The updater is started only when the tag, URI and path are all
                        // non-empty.
                        if(cacheFileName != null && !cacheFileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent updaterIntent = new Intent("cloud.torviria.nasseralghamidi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("cloud.torviria.nasseralghamidi.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("cloud.torviria.nasseralghamidi.extra.KEY", uri);
                            updaterIntent.putExtra("cloud.torviria.nasseralghamidi.extra.PATH", path);
                            // ContextCompat uses startForegroundService from API 26 on.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else
            if("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (isCurrentFile || currentMap.hasEntry(uri)))
                {
                    long progressBytes = intent.getLongExtra("cloud.torviria.nasseralghamidi.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("cloud.torviria.nasseralghamidi.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.TO_PATH");
                    // The notification shows only the file name from the path. "/x/cache/a.mp3"
                    // gives "a.mp3". A path with only backslashes, such as "C:\\dl\\b.mp3", gives
                    // "b.mp3", and a path with no separator is shown whole.
                    String fileName = "";
                    if(path != null)
                    {
                        fileName = path;
                        int separator = fileName.lastIndexOf('/');
                        if(separator < 0)
                            separator = fileName.lastIndexOf('\\');
                        if(separator >= 0)
                            fileName = fileName.substring(separator + 1);
                    }
                    // The builder is shared, so this text stays until startDownload resets it to
                    // "".
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
            if("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
                // A download still pending counts too, though started for a file no longer
                // current; its state goes only to a map that knows the URI.
                if(uri != null && uri.length() > 0 && (isCurrentFile || currentMap.hasEntry(uri) || isPending(uri)))
                {
                    // State is written only when this map is the download's file or knows the URI.
                    // A pending URI from another file only stops being tracked.
                    if(isCurrentFile || currentMap.hasEntry(uri))
                        currentMap.setState(uri, CacheItem.CacheStatus.CANCELLED);
                    if(isCurrentFile || isPending(uri))
                    {
                        if(downloadingFiles != null)
                        {
                            downloadingFiles.remove(uri);
                            if(downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        // As in each finish path, the count is clamped at zero. The service saves
                        // if dirty and leaves the foreground when no tracked download remains.
                        foregroundCount--;
                        if(foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if("cloud.torviria.nasseralghamidi.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FROM_URI");
                // As for CANCELLED, a download still pending counts too.
                if(uri != null && uri.length() > 0 && (isCurrentFile || currentMap.hasEntry(uri) || isPending(uri)))
                {
                    if(isCurrentFile || currentMap.hasEntry(uri))
                        currentMap.setState(uri, CacheItem.CacheStatus.ERROR);
                    // An ERROR broadcast carrying the URI and message is sent when a message
                    // exists. Otherwise the generic broadcastError is sent.
                    String message = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.FILE", uri);
                        broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();
                    if(isCurrentFile || isPending(uri))
                    {
                        if(downloadingFiles != null)
                        {
                            downloadingFiles.remove(uri);
                            if(downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra separates merges started by
     * loadAndMerge from normal loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("cloud.torviria.nasseralghamidi.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME");
                if(fileName != null && fileName.length() > 0)
                {
                    // MERGE_AND_DELETE result. The loaded map for fileName takes in the current
                    // entries and becomes the working map, registered under the current file name.
                    // The file is then deleted, marked not-found and dropped from cacheMaps, so it
                    // is merged only once.
                    if(intent.getBooleanExtra("cloud.torviria.nasseralghamidi.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged;
                        if(fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
                        {
                            merged = false;
                        } else
                        {
                            AudioCacheMap map = getCacheMap(fileName);
                            if(map == null)
                            {
                                merged = false;
                            } else
                            {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = cacheStatusCallback;
                                if(map != currentMap && currentMap != null)
                                    map.mergeFrom(currentMap);
                                currentMap = map;
                                // The merged map is registered under the current name, so later
                                // saves and lookups use it.
                                putCacheMap(currentFileName, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if(file.exists())
                                {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {

                                        // The deletion result is not used.
                                        @Override
                                        public final void onDeleted(boolean deleted)
                                        {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if(fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                merged = true;
                            }
                        }
                        if(merged)
                        {
                            // Marks the cache dirty so the merged entries are saved.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else
                    if(fileName.equals(currentFileName))
                    {
                        // A normal load is applied only if fileName is still the current file.
                        // merge set folds in entries recorded in the placeholder map while the
                        // load was running.
                        setCurrentFile(fileName, true);
                        if(fileName.equals(pendingFileName))
                            pendingFileName = "";
                        // A load marks the cache dirty, so entries merged from the placeholder are
                        // saved.
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else
            if("cloud.torviria.nasseralghamidi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Only a cancel for the name currently loading is reported. Others are ignored.
                String fileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else
            if("cloud.torviria.nasseralghamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME");
                // For a merge, the missing file is only recorded. For a normal load of the tracked
                // name, an error is broadcast, and the placeholder stays the working map.
                if(intent.getBooleanExtra("cloud.torviria.nasseralghamidi.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                } else
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            } else
            if("cloud.torviria.nasseralghamidi.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if(!intent.getBooleanExtra("cloud.torviria.nasseralghamidi.extra.MERGE_AND_DELETE", false))
                {
                    if(fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver results, but only for savingFileName. In each case the guard is
     * cleared so the next save can start, and any pending load begins.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("cloud.torviria.nasseralghamidi.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    // Marks the cache clean, so changes made before the save started count as saved.
                    lastSavedTime = saveStartedTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("cloud.torviria.nasseralghamidi.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("cloud.torviria.nasseralghamidi.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else
            if("cloud.torviria.nasseralghamidi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    // A cancelled save leaves lastSavedTime unchanged, so the cache stays dirty
                    // and the next saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else
            if("cloud.torviria.nasseralghamidi.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("cloud.torviria.nasseralghamidi.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName))
                {
                    // A failed save also leaves the cache dirty.
                    broadcastError();
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

}
