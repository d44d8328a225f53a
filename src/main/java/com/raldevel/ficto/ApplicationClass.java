/*
 * Application subclass that, at process start, sets up the Glamar library, starts loading its
 * preliminary libraries and fetches a JSON configuration on a background thread. Callers register
 * NetworkDownloaderCallback and ProgressCallback objects; while isDownloading is true they are
 * queued, and once loading has ended they are answered at once instead. The loader's progress
 * values go to every queued ProgressCallback, and the end of loading goes to every queued
 * NetworkDownloaderCallback. A full load also posts a one-time notification that opens Home. The
 * configuration JSON is kept in configFile and handed out through getConfigFile.
 */
package com.raldevel.ficto;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.raldevel.ficto.ui.activity.Home;
import com.raldevel.ficto.utils.callbacks.NetworkDownloaderCallback;
import com.raldevel.glamarcore.Glamar;
import com.raldevel.glamarcore.common.LibraryLoader;
import com.raldevel.glamarcore.network.ConfigurationDownloader;
import com.raldevel.glamarcore.network.ConfigurationDownloaderCallback;
import com.raldevel.glamarcore.utils.Asset;
import com.raldevel.glamarcore.utils.callbacks.ProgressCallback;
import com.raldevel.glamarcore.utils.exceptions.NetworkException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApplicationClass extends Application {

    private static String TAG = "ApplicationClass";
    /**
     * Entries stay in the list after they are notified, and each receives onDownloadComplete from
     * whichever end of loading runs.
     */
    List<NetworkDownloaderCallback> networkDownloaderCallbacks = new ArrayList<>();
    /**
     * Receive every progress value the loader reports; a caller added after loading has ended gets
     * a single 100.0 instead of being queued.
     */
    List<ProgressCallback> progressCallbacks = new ArrayList<>();
    /**
     * Starts true so callbacks registered before loading finishes are queued. onCompletedLoading
     * sets it to false, and so does loading that ends without everything loaded.
     */
    private boolean isDownloading = true;
    /**
     * Written on the download thread, read on the main thread.
     */
    private volatile JSONObject configFile;


    @Override
    public void onCreate() {
        super.onCreate();
        Glamar.instantiate(getApplicationContext());
        // A builder with nothing enabled yields a VM policy with no checks, and setting it
        // replaces any VM policy set earlier in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        startDownloadingLibraries();
        fetchConfigurationFile();

    }


    /**
     * If loading has ended, the callback runs immediately on the caller's thread; otherwise it
     * waits in the list. Example: a callback added after a failed load still gets
     * onDownloadComplete at once, because endLoadingWithoutAll also clears isDownloading.
     */
    public void addNetworkDownloaderCallback(final NetworkDownloaderCallback callback) {
        if (isDownloading)
            networkDownloaderCallbacks.add(callback);
        else
            callback.onDownloadComplete();
    }

    public void addProgressCallback(final ProgressCallback callback) {
        if (isDownloading)
            progressCallbacks.add(callback);
        else
            callback.onProgressUpdate(100.0);
    }

    private void startDownloadingLibraries() {
        try {
            // The loader reports through two callbacks: the instance callback for the end of
            // loading, and the progress callback for percentages.
            LibraryLoader.loadPreliminaryLibraries(new LibraryLoader.LibraryLoaderInstanceCallback() {
                @Override
                public void onCompletedLoading() {
                    // Clearing the flag before the loop means a callback that registers another
                    // from inside onDownloadComplete has it run directly instead of appended to
                    // the list mid-loop.
                    isDownloading = false;
                    for (NetworkDownloaderCallback networkDownloaderCallback : networkDownloaderCallbacks) {
                        networkDownloaderCallback.onDownloadComplete();
                    }
                    notifyUser();
                }

                @Override
                public void onCompletedLoading(List<Asset> list) {
                    // The asset list is not inspected; this overload ends loading the same way as
                    // a network failure, so no notification is posted.
                    endLoadingWithoutAll();
                }
            }, new ProgressCallback() {
                @Override
                public void onProgressUpdate(double percentageDownloaded) {
                    for (ProgressCallback progressCallback : progressCallbacks
                    ) {
                        progressCallback.onProgressUpdate(percentageDownloaded);
                    }
                }
            });
        } catch (NetworkException e) {
            e.printStackTrace();
            Log.d(TAG, "Something is wrong ");
            // A NetworkException while starting the load still releases the queued callbacks, so
            // they are not left waiting.
            endLoadingWithoutAll();
        }
    }

    /**
     * Nothing more is loaded, though not everything was: the queued callbacks are told that
     * loading has ended, and no notification is posted.
     */
    private void endLoadingWithoutAll() {
        isDownloading = false;
        for (NetworkDownloaderCallback networkDownloaderCallback : networkDownloaderCallbacks) {
            networkDownloaderCallback.onDownloadComplete();
        }
    }

    private void notifyUser() {
        // The notifiedUser key only has to exist, and its value is never read. Writing it before
        // the notification is built means the prompt is posted at most once while the app's data
        // is kept, even if posting later fails.
        SharedPreferences sharedPreferences = getSharedPreferences("notifications", MODE_PRIVATE);
        if (sharedPreferences.contains("notifiedUser")) {
            return;
        }
        sharedPreferences.edit().putBoolean("notifiedUser", true).apply();
        // The same string is the channel id and, through Integer.parseInt, the notification id
        // 123, so it must stay a decimal number.
        String NOTIFICATION_CHANNEL_ID = "123";
        Intent intent = new Intent(this, Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_icon_foreground)
                .setContentTitle("Downloads are complete!")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("We have completed loading the necessary files. Hop in and try on a new look now!"))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // On Android 8.0 (API 26) and later a notification posted to a channel that was never
        // created is not shown, so the channel is registered before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(Integer.parseInt(NOTIFICATION_CHANNEL_ID), builder.build());
    }

    /**
     * The downloader runs on a new thread. getConfigFile returns null until onCompleted stores the
     * result, and if onFailure runs it stays null unless this method is called again.
     */
    public void fetchConfigurationFile() {
        Thread thread = new Thread(new ConfigurationDownloader("https://assets.example/shared/GlamAr_config.json", new ConfigurationDownloaderCallback() {
            @Override
            public void onCompleted(JSONObject output) {
                configFile = output;
            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
            }
        }));
        thread.start();
    }

    public JSONObject getConfigFile() {
        return configFile;
    }
}
