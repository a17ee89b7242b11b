package com.torvevio.jilljillala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME and saves
 * that file. The map is the one AudioCacheService holds for the file, else the file's content,
 * else a new one. Replies SAVED or ERROR with the extras it was given. Started with
 * startForegroundService, so it is in the foreground while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "com.torvevio.jilljillala.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {

            String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.torvevio.jilljillala.extra.KEY");
            File file = getFileStreamPath(filename);

            String action = "com.torvevio.jilljillala.AudioCacheUpdater.broadcast.ERROR";
            try {
                AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try (FileInputStream in = new FileInputStream(file)) {
                        cache.read(in);
                    }
                    catch (FileNotFoundException e) {
                        // no file yet, so the new map is written
                    }
                }

                cache.setPath(key, intent.getStringExtra("com.torvevio.jilljillala.extra.PATH"));
                cache.setCached(key, true);
                cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);

                try (FileOutputStream out = new FileOutputStream(file)) {
                    cache.write(out);
                }
                action = "com.torvevio.jilljillala.AudioCacheUpdater.broadcast.SAVED";
            }
            catch (IOException e) {
            }

            Intent result = new Intent(action);
            result.putExtras(intent);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }

        stopForeground(true);
    }
}
