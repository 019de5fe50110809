package com.music.ParmishVermaSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInHost;

/**
 * The host's part of a device, for tests that run a job across the app's components: under
 * Robolectric alone no service is started or bound. Its shadow {@link Host} is registered for
 * every test in robolectric.properties. Use:
 * <pre>
 *   AppHost host = AppHost.install();         // in @Before; also starts the stand-in web host
 *   Audio522385 screen = host.launch().get(); // the screen, through its launcher intent
 *   host.waitFor(() -&gt; ...);                  // runs the app until the condition holds
 *   host.pump();                              // runs the app until all is idle
 *   AudioService audio = host.service(AudioService.class); // the live instance, or null
 *   host.close();                             // in @After
 * </pre>
 * As on a device, a service of the manifest is created when first started or bound; a bind gets
 * its own onBind binder, and onUnbind comes when its last client unbinds; each start reaches
 * onStartCommand on the main thread (a PendingIntent's too; an IntentService then works on its
 * own thread); stopService and stopSelf (of the last start) destroy it once no client is bound.
 * The app runs on the main looper, its AsyncTasks, the service threads and the stand-in host.
 * pump and waitFor fail after 10 s.
 */
public final class AppHost implements Closeable {
    private static final long TIMEOUT_MILLIS = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<ComponentName, Running> running = new HashMap<>();
    private final Map<ServiceConnection, Running> clients = new HashMap<>();
    private final StandInHost standIn;

    /** A created service */
    private static final class Running {
        final ServiceController<? extends Service> controller;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        Intent bindIntent;
        boolean started;
        int lastStartId;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }
    }

    private AppHost() throws IOException {
        standIn = StandInHost.start(new File("stubs"));
    }

    /** Installs the host's part for this test */
    public static AppHost install() throws IOException {
        Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        if (!(shadow instanceof Host)) {
            throw new IllegalStateException("AppHost.Host is not registered as a shadow");
        }
        AppHost host = new AppHost();
        ((Host)shadow).host = host;
        return host;
    }

    /** Starts the screen as the launcher does and runs the app until all is idle */
    public ActivityController<Audio522385> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio522385> controller = Robolectric.buildActivity(Audio522385.class, intent).setup();
        pump();
        return controller;
    }

    /** The live instance of that service, or null */
    public <T extends Service> T service(Class<T> type) {
        Running r = running.get(new ComponentName(app, type));
        return r != null ? type.cast(r.controller.get()) : null;
    }

    /** Runs the main looper, the services and the background work until all is idle */
    public void pump() {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        for (int quiet = 0; quiet < 2; ) {
            step(deadline, "all is idle");
            quiet = isIdle() ? quiet + 1 : 0;
        }
    }

    /** Runs the app until the condition (read on the main thread) holds */
    public void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            step(deadline, "the condition holds");
        }
    }

    @Override
    public void close() throws IOException {
        for (Running r : new ArrayList<>(running.values())) {
            r.controller.destroy();
        }
        running.clear();
        standIn.close();
    }

    private void step(long deadline, String what) {
        if (System.currentTimeMillis() > deadline) {
            throw new AssertionError("Not done in " + TIMEOUT_MILLIS + " ms: " + what);
        }
        shadowOf(Looper.getMainLooper()).idle();
        stopRequested();
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Checks the service threads, then the AsyncTask pool, then the main looper */
    private boolean isIdle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                return false;
            }
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The service an intent names, created on first use; null if the manifest lacks it */
    private Running running(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null || !app.getPackageName().equals(name.getPackageName())) {
            return null;
        }
        Running r = running.get(name);
        if (r == null) {
            try {
                app.getPackageManager().getServiceInfo(name, 0);
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                r = new Running(Robolectric.buildService(type, intent).create());
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                return null;
            }
            running.put(name, r);
        }
        return r;
    }

    private void start(Intent intent) {
        Running r = running(intent);
        if (r != null) {
            r.started = true;
            r.controller.get().onStartCommand(intent, 0, ++r.lastStartId);
        }
    }

    /** Hands Robolectric the binder for this bind of an app's service */
    private void bind(Intent intent, ServiceConnection connection) {
        Running r = running(intent);
        if (r == null) {
            return;
        }
        IBinder binder = r.binders.computeIfAbsent(new Intent.FilterComparison(intent), k -> r.controller.get().onBind(intent));
        r.bindIntent = intent;
        clients.put(connection, r);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private void unbind(ServiceConnection connection) {
        Running r = clients.remove(connection);
        if (r != null && !clients.containsValue(r)) {
            r.controller.get().onUnbind(r.bindIntent);
            destroyIfDone(r);
        }
    }

    /** Acts on stopService calls and on each service's stopSelf of its last start */
    private void stopRequested() {
        for (Intent stop = shadowOf(app).getNextStoppedService(); stop != null; stop = shadowOf(app).getNextStoppedService()) {
            Running r = running.get(stop.getComponent());
            if (r != null) {
                r.started = false;
                destroyIfDone(r);
            }
        }
        for (Running r : new ArrayList<>(running.values())) {
            ShadowService shadow = shadowOf(r.controller.get());
            int startId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            if (shadow.isStoppedBySelf() && (startId == 0 || startId == r.lastStartId)) {
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                r.started = false;
                destroyIfDone(r);
            }
        }
    }

    private void destroyIfDone(Running r) {
        if (!r.started && !clients.containsValue(r)) {
            running.values().remove(r);
            r.controller.destroy();
        }
    }

    /** Robolectric's Instrumentation shadow, with the app's services started and bound by AppHost */
    @Implements(Instrumentation.class)
    public static class Host extends ShadowInstrumentation {
        AppHost host;

        @Override
        protected ComponentName startService(Intent intent) {
            ComponentName name = super.startService(intent);
            if (host != null) {
                Intent copy = new Intent(intent);
                host.mainHandler.post(() -> host.start(copy));
            }
            return name;
        }

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (host != null) {
                host.bind(intent, connection);
            }
            return super.bindService(intent, connection, flags);
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            super.unbindService(connection);
            if (host != null) {
                host.unbind(connection);
            }
        }
    }
}
