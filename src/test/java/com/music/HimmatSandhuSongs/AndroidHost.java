package com.music.HimmatSandhuSongs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android's part for the app under Robolectric: starts the manifest's launcher activity, binds
 * services to real instances, hands started-service intents (startService and PendingIntent sends)
 * to those instances, and waits for background work.
 */
final class AndroidHost {
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final AtomicInteger running = new AtomicInteger();
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    private AndroidHost() {
    }

    /** Launches the MAIN/LAUNCHER activity as the launcher does, with its services bindable. */
    static ActivityController<Audio552480> launch() {
        return launch(null);
    }

    @SuppressWarnings("unchecked")
    static ActivityController<Audio552480> launch(Bundle savedState) {
        Application app = RuntimeEnvironment.getApplication();
        prepare();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, info.activityInfo.name);
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            ActivityController<Audio552480> controller =
                    (ActivityController<Audio552480>) Robolectric.buildActivity(cls, main);
            if (savedState == null)
                controller.setup();
            else
                controller.setup(savedState);
            pump();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Background work runs on real threads that pump() waits for; the bound services exist. */
    static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        if (!services.isEmpty() && services.values().iterator().next().getApplication() != app)
            services.clear();
        // The support library's broadcast manager outlives a test's application: start it afresh.
        Object broadcasts = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (broadcasts != null && ReflectionHelpers.getField(broadcasts, "mAppContext") != app)
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        AudioService audio = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        for (String action : new String[]{"START", "PLAY"})
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.music.HimmatSandhuSongs.audio.action." + action, null, app, AudioService.class),
                    audioName, audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class), cacheName, cache.onBind(null));
    }

    /** The service stops: its next use creates a new instance. */
    static void forget(Class<? extends Service> cls) {
        services.remove(cls.getName());
    }

    /** The running instance of a service, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /**
     * Delivers every started-service intent, runs the main looper and waits for services' worker
     * threads and async tasks, until nothing is left (or 20 s pass).
     */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        long wallEnd = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < wallEnd) {
            boolean busy = false;
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // Robolectric lists bound intents with the started ones; the START ones only bind.
                if (intent.getAction() == null || !intent.getAction().endsWith(".action.START"))
                    deliver(intent);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            }
            if (running.get() > 0) {
                busy = true;
                sleep();
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    static void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Android's managed dialogs (Robolectric's are prepared only once and not saved); one shadow
    // for all tests: registered in robolectric.properties
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DirectDialogs.class, real).showDialog(id, args);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            reflector(DirectDialogs.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DirectDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
