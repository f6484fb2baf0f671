package com.elvano.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named in FILENAME, registers the map with
 * {@link AudioCacheService#putCache} under that name, and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        String action = "com.example.app.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
        } catch (FileNotFoundException e) {
            action = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.example.app.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
