/*
 * Checks ApplicationClass's start-up loading against what the test host's stub server serves. It
 * covers the splash progress, the switch to Home, stored files, the parsed config and a single
 * notification across restarts, as well as how LibraryLoader and NetworkManager report assets they
 * could not fetch. Requesting the stub's fail address with paths after '?' makes those downloads
 * fail, and each finally block then requests the bare fail address to restore normal serving.
 * startAgain reruns onCreate and waits for a downloader callback. load runs the loader on a
 * separate thread and collects its reports.
 */
package com.raldevel.ficto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ProgressBar;

import com.raldevel.ficto.ui.activity.Home;
import com.raldevel.ficto.ui.activity.SplashScreen;
import com.raldevel.glamarcore.common.LibraryLoader;
import com.raldevel.glamarcore.common.Threader;
import com.raldevel.glamarcore.network.NetworkManager;
import com.raldevel.glamarcore.utils.Asset;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Start-up: downloads, splash progress, Home, the one-time notification. */
@RunWith(TestHost.Runner.class)
public class StartUpTest {

    private static byte[] served(String url) throws IOException {
        // Reads the whole body; some calls exist only for their effect on the stub, and their
        // bytes are ignored.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] stored(ApplicationClass app, String name) throws IOException {
        // Reads a file under the app's files directory, where downloads are stored.
        return Files.readAllBytes(new File(app.getFilesDir(), name).toPath());
    }

    /** Runs app.onCreate() again (a later start of the process) and waits until its loading ends. */
    private static void startAgain(ApplicationClass app) {
        AtomicBoolean done = new AtomicBoolean();
        // The callback is added before onCreate so a fast completion cannot be missed.
        app.networkDownloaderCallbacks.add(() -> done.set(true));
        app.onCreate();
        TestHost.idleUntil(done::get, 90);
    }

    /**
     * Loads as ApplicationClass does, on a thread of its own; runs then once that thread has ended and
     * returns what the loader reported: "all" for onCompletedLoading(), else the urls not loaded.
     */
    private static List<String> load(Runnable then) {
        // A concurrent list, because reports are added from the loader's threads while the test
        // thread reads them.
        List<String> reports = new CopyOnWriteArrayList<>();
        Thread thread = new Thread(() -> {
            try {
                LibraryLoader.loadPreliminaryLibraries(new LibraryLoader.LibraryLoaderInstanceCallback() {
                    @Override
                    public void onCompletedLoading() {
                        reports.add("all");
                    }

                    @Override
                    public void onCompletedLoading(List<Asset> notLoaded) {
                        // All not-loaded urls are joined with spaces into one report, so one
                        // callback is one list element.
                        reports.add(notLoaded.stream().map(Asset::getUrl).collect(Collectors.joining(" ")));
                    }
                }, null);
            } catch (Throwable e) {
                // A thrown error becomes a report too, which ends the wait below and shows the
                // exception in the failed assertion.
                reports.add(e.toString());
            }
        });
        thread.start();
        // then runs only after the loading thread has returned but before reports are awaited, so
        // it can change conditions for work the loader left running, such as a retry.
        TestHost.idleUntil(() -> !thread.isAlive(), 30);
        then.run();
        TestHost.idleUntil(() -> !reports.isEmpty(), 30);
        return reports;
    }

    private static void setField(ApplicationClass app, String name, Object value) throws ReflectiveOperationException {
        // Looks only at fields declared on ApplicationClass itself, not on its superclasses.
        Field field = ApplicationClass.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(app, value);
    }

    @Test
    public void splashShowsProgressDownloadsOpensHomeAndNotifiesOnce() throws Exception {
        // Robolectric's own start ends first; then the app is put back as a new install's process
        // finds it (empty files, nothing notified, loading pending), so the splash is up before it loads.
        ApplicationClass app = TestHost.loadApp();
        for (File file : app.getFilesDir().listFiles()) {
            // Directory contents are deleted one level deep first, because File.delete does not
            // remove a directory that still has entries.
            for (File inner : file.isDirectory() ? file.listFiles() : new File[0]) inner.delete();
            file.delete();
        }
        // Clearing these preferences lets the one-time notification fire again.
        app.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().clear().commit();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.cancelAll();
        setField(app, "isDownloading", true);
        setField(app, "configFile", null);

        // The splash is created before onCreate starts loading, so its progress bar can follow the
        // downloads.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ProgressBar bar = splash.findViewById(R.id.progressBar);
        app.onCreate();
        TestHost.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 90);
        assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        assertArrayEquals(served("https://assets.example/bucket/NEModel"), stored(app, "abc."));
        JSONObject meshes = new JSONObject(new String(served("https://mesh-config.example/mesh_config.json"), "UTF-8"));
        for (int i = 0; i < 3; i++) {
            // The stored name is fileName + version + ".txt", e.g. "tri" at version 2 becomes
            // "tri2.txt".
            JSONObject mesh = meshes.getJSONObject(meshes.getJSONArray("meshList").getString(i));
            assertArrayEquals(served(mesh.getString("url")),
                    stored(app, mesh.getString("fileName") + mesh.getInt("version") + ".txt"));
        }
        // The config is parsed asynchronously, after the splash may already have moved on.
        TestHost.idleUntil(() -> app.getConfigFile() != null, 30);
        // Both sides are parsed and re-serialised, so only content is compared, not formatting.
        assertEquals(new JSONObject(new String(served("https://assets.example/shared/GlamAr_config.json"), "UTF-8"))
                .toString(), app.getConfigFile().toString());

        ShadowNotificationManager notifications = shadowOf(manager);
        TestHost.idleUntil(() -> notifications.size() == 1, 10);
        Notification first = notifications.getNotification(123);
        assertEquals("Downloads are complete!", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        startAgain(app);
        Thread.sleep(500); // notifyUser runs on the loading thread just after the callbacks
        // After a second start the count stays 1, and the same Notification object is still posted
        // under id 123.
        assertEquals(1, notifications.size());
        assertSame(first, notifications.getNotification(123));

        // Progress is read at the end, when any movement made during loading has been recorded.
        assertTrue("splash progress moved while loading: " + bar.getProgress(), bar.getProgress() > 0);
    }

    @Test
    public void loadingEndsOfflineOrWhenTheModelKeepsFailing() throws Exception {
        ApplicationClass app = TestHost.loadApp();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        File model = new File(app.getFilesDir(), "abc.");
        model.delete();
        // The network is removed for one start and always restored, even if that start throws.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            startAgain(app);
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
        served("https://assets.example/fail?/bucket/NEModel");
        try {
            startAgain(app);
        } finally {
            served("https://assets.example/fail");
        }
        // Neither the offline start nor the failing one leaves a model file behind.
        assertFalse(model.exists());
        startAgain(app);
        // Once serving is normal again, a start downloads the model.
        assertTrue(model.exists());
    }

    @Test
    public void fileAlreadyDownloadedIsNotFetchedAgain() throws Exception {
        ApplicationClass app = TestHost.loadApp();
        File model = new File(app.getFilesDir(), "abc.");
        byte[] kept = "kept from an earlier start".getBytes("UTF-8");
        Files.write(model.toPath(), kept);
        startAgain(app);
        // A refetch would overwrite these bytes with the served model, so unchanged content shows
        // that no download took place.
        assertArrayEquals(kept, Files.readAllBytes(model.toPath()));
    }

    @Test
    public void meshesAreReportedOnceOfflineOrWhenTheirConfigFails() throws Exception {
        ApplicationClass app = TestHost.loadApp();
        File stored = new File(app.getFilesDir(), "files/meshConfig.json");
        // The stored mesh config is kept so it can be written back after being deleted below.
        byte[] config = Files.readAllBytes(stored.toPath());
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        try {
            // offline, with the stored config and then without it
            network.setActiveNetworkInfo(null);
            // List.of("all") also shows that each load reports exactly once.
            assertEquals(List.of("all"), load(() -> { }));
            stored.delete();
            assertEquals(List.of("all"), load(() -> { }));
            // online, but the config download fails
            network.setActiveNetworkInfo(online);
            Files.write(stored.toPath(), config);
            served("https://assets.example/fail?/mesh_config.json");
            assertEquals(List.of("all"), load(() -> { }));
        } finally {
            served("https://assets.example/fail");
            network.setActiveNetworkInfo(online);
        }
    }

    @Test
    public void downloadsThatKeepFailingAreReportedAfterOneRetry() throws Exception {
        ApplicationClass app = TestHost.loadApp();
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        String model = "https://assets.example/bucket/NEModel";
        new File(app.getFilesDir(), "abc.").delete();
        // Paths after '?' are comma-separated: here both the model and one mesh fail.
        served("https://assets.example/fail?/bucket/NEModel,/mesh_tri.txt");
        try {
            // the model and one mesh fail on both attempts
            assertEquals(List.of("https://mesh-config.example/mesh_tri.txt " + model), load(() -> { }));
            // the retry finds no network, so it cannot start
            assertEquals(List.of(model), load(() -> network.setActiveNetworkInfo(null)));
        } finally {
            served("https://assets.example/fail");
        }
    }

    @Test
    public void downloadEndingBeforeItsStartReturnsIsCounted() throws Exception {
        ApplicationClass app = TestHost.loadApp();
        // Threader's static singleton is replaced by reflection and put back in the finally block,
        // so later tests use the real one.
        Field instance = Threader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object threader = instance.get(null);
        // a worker that ends the task before submitTask returns, as a quick one may
        instance.set(null, new Threader() {
            @Override
            public void submitTask(Runnable task, String name, boolean runInBackground) {
                Thread thread = new Thread(task);
                thread.start();
                try {
                    // Waits up to 1000 ms, so a quick task finishes before submitTask returns;
                    // completion must still be counted in that order.
                    thread.join(1000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        List<String> failed = new CopyOnWriteArrayList<>();
        try {
            // An asset whose url cannot be fetched must come back in notDownloaded; getUrl returns
            // "no url", the first argument.
            NetworkManager.getInstance().createNetworkDownloaderInstance(List.of(new Asset("no url", "none", "")),
                    app.getFilesDir().getPath(), new NetworkManager.NetworkDownloaderCallback() {
                        @Override
                        public void onCompleteProcessing(List<Asset> downloaded, List<Asset> notDownloaded) {
                            notDownloaded.forEach(asset -> failed.add(asset.getUrl()));
                        }

                        @Override
                        public void onPublishProgress(double percent) {
                        }
                    }).startDownloadingLibraries();
            // Completion is signalled only by the failed list filling, bounded at 30.
            TestHost.idleUntil(() -> !failed.isEmpty(), 30);
        } finally {
            instance.set(null, threader);
        }
        assertEquals(List.of("no url"), failed);
    }
}
