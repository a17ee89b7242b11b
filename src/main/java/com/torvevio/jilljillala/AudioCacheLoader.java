/*
 * Loads a saved audio cache map on the IntentService worker thread and reports the outcome by
 * local broadcast. The map goes to AudioCacheService only after a full read, so a missing or
 * unreadable file leaves the service's maps as they were. The reply echoes FILENAME and
 * MERGE_AND_DELETE so the receiver can tell which load finished and what to do next.
 */
package com.torvevio.jilljillala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and hands it to
 * AudioCacheService.putCacheMap. Replies LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as they were given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.FILENAME");

        // Default size and no delete listener: an item evicted while reading has its file removed
        // with nobody told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        String action;
        try (FileInputStream in = new FileInputStream(getFileStreamPath(filename))) {
            cache.read(in);
            AudioCacheService.putCacheMap(filename, cache);
            action = "com.torvevio.jilljillala.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e) {
            action = "com.torvevio.jilljillala.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e) {
            action = "com.torvevio.jilljillala.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvevio.jilljillala.extra.FILENAME", filename);
        // Defaults to false when the request carried no MERGE_AND_DELETE.
        result.putExtra("com.torvevio.jilljillala.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.torvevio.jilljillala.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
