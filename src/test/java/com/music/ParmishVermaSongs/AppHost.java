package com.music.ParmishVermaSongs;

import static android.media.MediaMetadataRetriever.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.*;
import android.content.*;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;


import standin.StandInHost;

/**
 * The host's part of a device, for tests across components: services run as on a device (created
 * when first started or bound, destroyed when stopped and unbound), and MediaPlayer and
 * MediaMetadataRetriever know the app's audio files. Its shadow {@link Host} is on in
 * robolectric.properties. Use:
 * <pre>
 *   AppHost host = AppHost.install(); // in @Before; starts the stand-in web host too
 *   Audio522385 screen = host.launch().get(); // through the launcher intent, then pumps
 *   host.waitFor(() -&gt; ...); // runs the app until the condition holds (30 s at most)
 *   host.pump(); // runs the main looper, AsyncTasks and service threads until idle (30 s at most)
 *   AudioService audio = host.service(AudioService.class); // the live one, or null
 *   host.chooseFromContextMenu(host.row(screen, 0), "Share"); // a long press on a row, an entry
 *   host.chooseOption(screen, R.id.stop); // an entry of the toolbar's options menu
 *   host.close(); // in @After
 * </pre>
 */
public final class AppHost implements Closeable {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, Running> running = new HashMap<>();
    private final Map<ServiceConnection, Running> clients = new HashMap<>();
    /** Starts not yet delivered: as on a device, they wait for the main thread's current work */
    private final Queue<Intent> starts = new ConcurrentLinkedQueue<>();
    private final StandInHost standIn = StandInHost.start(new File("stubs"));

    private static final class Running {
        ServiceController<Service> controller;
        Intent bindIntent;
        boolean started;
        int lastStartId;
    }

    private AppHost() throws IOException {
        ((Host)Shadow.extract(ShadowInstrumentation.getInstrumentation())).host = this;
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + getField(fd, "fd"))) + "@" + offset;
            } catch (IOException e) {
                return fd + "@" + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                String path = getField(source, "dataSource");
                return new MediaInfo(StandInHost.WavInfo.read(Files.readAllBytes(Paths.get(path.replaceAll("^file://|@0$", ""))))
                        .durationMillis(), 0);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        });
        for (String name : app.getAssets().list("audio")) {
            try (var afd = app.getAssets().openFd("audio/" + name)) {
                byte[] wav = app.getAssets().open("audio/" + name).readAllBytes();
                media(wav, toDataSource(afd));
                media(wav, toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
            }
        }
        for (File file : new File("stubs").listFiles((dir, name) -> name.endsWith(".wav")))
            for (String url : new String[] {"http://songs.example.com/", "http://feeds.example.com/episodes/"})
                media(Files.readAllBytes(file.toPath()), toDataSource(url + file.getName()));
        MediaInfo live = new MediaInfo(-1, 0);
        live.events.clear();
        live.scheduleInfoAtOffset(Integer.MAX_VALUE, 0, 0);
        ShadowMediaPlayer.addMediaInfo(toDataSource("http://radio.example.com:8000/stream"), live);
    }

    /** Makes a WAV file's duration and tags known under source */
    private static void media(byte[] data, DataSource source) throws IOException {
        var wav = StandInHost.WavInfo.read(data);
        ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(wav.durationMillis(), 0));
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, "" + wav.durationMillis());
        Map.of("INAM", METADATA_KEY_TITLE, "IART", METADATA_KEY_ARTIST, "IPRD", METADATA_KEY_ALBUM, "ICRD", METADATA_KEY_YEAR)
                .forEach((tag, key) -> ShadowMediaMetadataRetriever.addMetadata(source, key, wav.tags.get(tag)));
    }

    public static AppHost install() throws IOException {
        // each test is a new process: the app's statics start empty
        setStaticField(LocalBroadcastManager.class, "mInstance", null);
        setStaticField(AudioCacheService.class, "cacheMaps", null);
        setStaticField(AudioService.class, "instance", null);
        Audio522385_PlaylistManager.setCurrentPlaylist(null);
        return new AppHost();
    }

    public ActivityController<Audio522385> launch() {
        var controller = Robolectric.buildActivity(Audio522385.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        pump();
        return controller;
    }

    /** The list's row at that position, scrolled into view */
    public View row(Audio522385 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses the toolbar's options menu entry, as a user does */
    public void chooseOption(Audio522385 screen, int id) {
        ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        pump();
    }

    /** Long-presses the view, as a user does, and returns the context menu it opens */
    public AlertDialog openContextMenu(View view) {
        view.performLongClick();
        pump();
        return (AlertDialog)ShadowDialog.getLatestDialog();
    }

    /**
     * Long-presses the view and chooses the context menu's entry with that title; false, with
     * the menu closed, when it offers none
     */
    public boolean chooseFromContextMenu(View view, String title) {
        AlertDialog menu = openContextMenu(view);
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                shadowOf(entries).performItemClick(i);
                pump();
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    public <T extends Service> T service(Class<T> type) {
        Running r = running.get(new ComponentName(app, type));
        return r != null ? type.cast(r.controller.get()) : null;
    }

    public void pump() {
        int[] quiet = {0};
        waitFor(() -> (quiet[0] = isIdle() ? quiet[0] + 1 : 0) == 2);
    }

    public void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("Still running after 30 s");
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent start; (start = starts.poll()) != null; ) {
                Running r = running(start);
                if (r != null) {
                    r.started = true;
                    r.controller.get().onStartCommand(start, 0, ++r.lastStartId);
                }
            }
            stopRequested();
            LockSupport.parkNanos(2000000);
        }
    }

    @Override
    public void close() throws IOException {
        standIn.close();
    }

    /** Looks at the starts not yet delivered, the service threads, AsyncTasks and the main looper */
    private boolean isIdle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
        return starts.isEmpty() && ShadowLooper.getAllLoopers().stream().allMatch(looper -> !looper.getThread().isAlive() || shadowOf(looper).isIdle())
                && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The manifest service an intent names, created at first use, or null */
    private Running running(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name != null && !running.containsKey(name) && app.getPackageManager().resolveService(intent, 0) != null) {
            Running r = new Running();
            r.controller = Robolectric.buildService((Class<Service>)loadClass(app.getClassLoader(), name.getClassName()), intent).create();
            running.put(name, r);
        }
        return name != null ? running.get(name) : null;
    }

    /** Acts on stopService, and on stopSelf of a service's last start */
    private void stopRequested() {
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; )
            running.getOrDefault(stop.getComponent(), new Running()).started = false;
        for (Running r : new ArrayList<>(running.values())) {
            ShadowService shadow = shadowOf(r.controller.get());
            int startId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            if (shadow.isStoppedBySelf() && (startId == 0 || startId == r.lastStartId)) {
                setField(shadow, "selfStopped", false);
                r.started = false;
            }
            if (!r.started && !clients.containsValue(r)) {
                running.values().remove(r);
                r.controller.destroy();
            }
        }
    }

    /** Robolectric's Instrumentation, with the app's services run by AppHost */
    @Implements(Instrumentation.class)
    public static class Host extends ShadowInstrumentation {
        private AppHost host;

        @Override
        protected ComponentName startService(Intent intent) {
            if (host != null) {
                host.starts.add(intent);
            }
            return super.startService(intent);
        }

        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            Running r = host != null ? host.running(intent) : null;
            if (r != null) {
                r.bindIntent = intent;
                host.clients.put(connection, r);
                shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                        r.controller.get().onBind(intent));
            }
            return super.bindService(intent, connection, flags);
        }

        @Override
        protected void unbindService(ServiceConnection connection) {
            super.unbindService(connection);
            Running r = host != null ? host.clients.remove(connection) : null;
            if (r != null && !host.clients.containsValue(r))
                r.controller.get().onUnbind(r.bindIntent);
        }
    }
}
