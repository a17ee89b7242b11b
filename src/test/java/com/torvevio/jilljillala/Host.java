package com.torvevio.jilljillala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests and the start: Robolectric only records started services
 * and binds, so this runs them. Mounts external storage and runs AsyncTasks inline. Statics that
 * would not outlive a process start empty, as in a new one.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new LinkedHashMap<>();
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    /** Creates AudioCacheService and hands its binder to every bindService for it. */
    AudioCacheService bindCacheService() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class, service);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    <T> T service(Class<T> type) {
        return type.cast(running.get(type));
    }

    /**
     * Delivers every recorded start on the main thread, waits for the IntentServices' workers,
     * delivers what they posted, and repeats until no service is started any more.
     */
    void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Service> started = new ArrayList<>();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    continue; // Robolectric records bindService's intent among the started ones
                }
                Service service = start(intent);
                if (!started.contains(service)) {
                    started.add(service);
                }
            }
            if (started.isEmpty()) {
                return;
            }
            for (Service service : started) {
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                    shadowOf(Looper.getMainLooper()).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        running.remove(service.getClass());
                    }
                }
            }
        }
        throw new AssertionError("services keep starting each other");
    }

    private Service start(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, intent).create().get();
            running.put(type, service);
        }
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }
}
