package com.brameto.lagugeishaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the system's part under Robolectric, where startService and bindService only record
 * intents: it creates the real services, hands their binders to bindService, delivers started
 * intents to them, runs IntentServices' work and AsyncTasks to the end and idles the main looper.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger runningTasks = new AtomicInteger();
    private int startId;

    Host() {
        // Each test is a fresh process: nothing registered or held by an earlier one is left.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMapsByName", null);
        for (Class<?> manager : new Class[] {Audio595119_PlaylistManager.class,
                Audioplayer_1593627642_37eda3f035_PlaylistManager.class,
                Audioplayer_1593627877_4cee15f79c_PlaylistManager.class}) {
            ReflectionHelpers.setStaticField(manager, "currentPlaylist", null);
        }
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            runningTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // Robolectric records a bind as a started service too; the system does not start a
        // service that is only bound, so those records are dropped.
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        ReflectionHelpers.setField(instrumentation, "startedServices", new ArrayList<Intent.FilterComparison>() {
            @Override
            public boolean add(Intent.FilterComparison intent) {
                boolean bind = StackWalker.getInstance().walk(frames -> frames.anyMatch(
                        frame -> frame.getMethodName().equals("bindService")));
                return bind || super.add(intent);
            }
        });
        // The cache service is bound with a plain intent; every other bind is the player's.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The one instance of a service class, created on first use.
     */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Delivers every started intent and runs the work it causes, until nothing is left.
     */
    void run() {
        for (int round = 0; round < 10000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (runningTasks.get() > 0) {
                sleep();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null && runningTasks.get() == 0) {
                    return;
                }
            }
        }
        throw new IllegalStateException("the app did not come to rest");
    }

    /**
     * Hands the screen a one-stream playlist the way its playlist manager does after expanding.
     */
    void useStream(String url) {
        Audio595119_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("streams", "Streams")
                .addTracks(new String[]{url}, new String[]{"Radio"}, new String[]{""}, new String[]{"stream"})
                .build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Audio595119_PlaylistManager.BROADCAST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT));
        run();
    }

    private void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
