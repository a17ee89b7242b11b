package com.torvevio.jilljillala;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to the file FILENAME in the app's files folder.
 * Replies SAVED or ERROR with FILENAME. Started with startForegroundService, so it is in the
 * foreground while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static void showForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.torvevio.jilljillala.extra.FILENAME");

            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);

            String action = "com.torvevio.jilljillala.AudioCacheSaver.broadcast.ERROR";
            if (cache != null) {
                try (FileOutputStream out = new FileOutputStream(getFileStreamPath(filename))) {
                    cache.write(out);
                    action = "com.torvevio.jilljillala.AudioCacheSaver.broadcast.SAVED";
                }
                catch (IOException e) {
                }
            }

            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.torvevio.jilljillala.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }

        stopForeground(true);
    }
}
