package com.elvano.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the private file of the cache named in
 * AUDIO_CACHE_FILENAME, a cache that is not the current one, and broadcasts SAVED or ERROR with
 * the request's extras (KEY, PATH and the autoplay ones).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String path = intent.getStringExtra("com.example.app.extra.PATH");
        File file = getFileStreamPath(intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME"));
        String action = "com.example.app.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cache = file.exists()
                    ? AudioCacheMap.read(file)
                    : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);
            action = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
