/*
 * Downloads the native libraries a caller needs into a directory, loads them with SoLoader, and
 * then hands off to MeshLoader. A loader is built with a list of library assets and a directory,
 * and that directory is registered with SoLoader first. start() asks the NetworkManager which
 * assets are missing, downloads those, and loads the rest at once. Failed downloads can be retried
 * once after a wait before they are reported. The completion callback gets either no argument or
 * the list that could not be loaded; a static list of loaded libraries is shared by every
 * instance.
 */
package com.raldevel.glamarcore.common;

import android.util.Log;

import com.facebook.soloader.DirectorySoSource;
import com.facebook.soloader.SoLoader;
import com.raldevel.glamarcore.Glamar;
import com.raldevel.glamarcore.network.NetworkManager;
import com.raldevel.glamarcore.utils.Asset;
import com.raldevel.glamarcore.utils.Assets;
import com.raldevel.glamarcore.utils.callbacks.ProgressCallback;
import com.raldevel.glamarcore.utils.exceptions.NetworkException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibraryLoader {
    private LibraryLoaderInstanceCallback callback;
    /**
     * Shared by every loader in the process: start() leaves out libraries already in this list, so
     * one that is already loaded is not loaded again by a later loader.
     */
    private static List<Asset> loadedLibraries = new ArrayList<>();
    private NetworkManager manager;
    private List<Asset> notDownloadedLibraries;
    private List<Asset> requiredLibraries;
    private String downloadPath;
    /**
     * -1 means failures are reported at once; a positive value is the wait in milliseconds before
     * the one retry of failed downloads.
     */
    private int timeoutInterval;
    private ProgressCallback progressCallback;

    private static String TAG = "LibraryLoader";

    public LibraryLoader(List<Asset> libraries, String path) {
        timeoutInterval = -1;
        manager = Glamar.getNetworkManager();

        if (Glamar.getInstance() == null)
            throw new NullPointerException("GlamAR not initialized");

        requiredLibraries = libraries;
        downloadPath = path;
        // Both fields point to the same list object, so removeAll in start() and add in
        // loadDownloadedLibraries change requiredLibraries as well.
        notDownloadedLibraries = requiredLibraries;

        try {
            // The download directory is put in front of SoLoader's search order and resolves
            // dependencies, so loadLibrary finds .so files stored there along with the libraries
            // they need; any failure here is only printed and the constructor still returns.
            SoLoader.init(Glamar.getContext(), SoLoader.SOLOADER_ALLOW_ASYNC_INIT);
            File soFiles = new File(path);
            DirectorySoSource downloadedLibrariesSoSource = new DirectorySoSource(soFiles, DirectorySoSource.RESOLVE_DEPENDENCIES);
            SoLoader.prependSoSource(downloadedLibrariesSoSource);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadPreliminaryLibraries(final LibraryLoaderInstanceCallback callback, ProgressCallback progressCallback) throws NetworkException {
        // Both libraries and meshes are stored under the app's files directory plus "/files".
        String path = Glamar.getContext().getFilesDir().getAbsolutePath() + "/files";

        List<Asset> preliminaryLibraries = new ArrayList<>();
        preliminaryLibraries.addAll(Assets.initializeFileAssets());
        LibraryLoader loader = new LibraryLoader(preliminaryLibraries, path);
        // With 100, each failed download batch is retried once after 100 ms before it is reported.
        loader.setTimeoutInterval(100);
        if (progressCallback != null) {
            loader.setProgressCallback(progressCallback);
        }

        // Both results go on to MeshLoader: null means every library loaded, otherwise the failed
        // ones are passed along to be merged with any mesh failures.
        loader.setLibraryLoadedCallback(new LibraryLoaderInstanceCallback() {
            @Override
            public void onCompletedLoading() {
                MeshLoader meshLoader = MeshLoader.getInstance();
                meshLoader.start(callback, null);
            }

            @Override
            public void onCompletedLoading(List<Asset> notLoadedLibraries) {
                MeshLoader meshLoader = MeshLoader.getInstance();
                meshLoader.start(callback, notLoadedLibraries);
            }
        });
        loader.start();
    }

    private void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    private void setLibraryLoadedCallback(LibraryLoaderInstanceCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("Callback can't be null");
        this.callback = callback;
    }

    /**
     * Zero returns early and leaves the current value, which is -1 from the constructor, so no
     * retry happens.
     */
    private void setTimeoutInterval(int timeoutInMillis) {
        if (timeoutInMillis < 0)
            throw new IllegalArgumentException("Timeout can't be negative");
        if (timeoutInMillis > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Max Timeout Interval limit exceeded");
        else if (timeoutInMillis == 0) {
            return;
        }
        this.timeoutInterval = timeoutInMillis;
    }

    /**
     * Starts the download of missing assets before it loads the ones already on disk; when
     * something had to be downloaded, completion is reported from the download callback instead of
     * here.
     */
    private void start() throws NetworkException {
        List<Asset> toBeDownloadedLibraries = manager.getLibrariesNotDownloaded(notDownloadedLibraries, downloadPath);
        if (toBeDownloadedLibraries.size() != 0) {
            this.start(toBeDownloadedLibraries);
        }
        // What remains is the set already on disk; it is filtered against loadedLibraries so
        // nothing is loaded twice.
        requiredLibraries.removeAll(toBeDownloadedLibraries);

        List<Asset> availableLibraries = new ArrayList<>();
        for (Asset requiredLibrary : requiredLibraries) {
            if (!loadedLibraries.contains(requiredLibrary)) {
                availableLibraries.add(requiredLibrary);
            }
        }
        loadDownloadedLibraries(availableLibraries);
        if (toBeDownloadedLibraries.size() == 0) {
            callback.onCompletedLoading();
        }
    }

    /**
     * Builds a downloader for the given assets; its callback loads what arrived and then reports,
     * retries, or completes.
     */
    private void start(List<Asset> toBeDownloadedLibraries) throws NetworkException {
        Log.d(TAG, "start: Starting for " + toBeDownloadedLibraries);
        NetworkManager.NetworkDownloader downloader = manager.createNetworkDownloaderInstance(toBeDownloadedLibraries, downloadPath, new NetworkManager.NetworkDownloaderCallback() {
            @Override
            public void onCompleteProcessing(List<Asset> successfullyDownloaded, List<Asset> failed) {
                // What this attempt downloaded is loaded now, also when others failed and are retried
                loadDownloadedLibraries(successfullyDownloaded);
                if (failed.size() != 0) {
                    // Retry is off, or the single retry was already used, so the failures go
                    // straight to the completion callback.
                    if (timeoutInterval == -1) {
                        if (getCallback() != null) {
                            getCallback().onCompletedLoading(failed);
                        }
                    } else {
                        try {
                            // The wait and the retry both run on the thread that delivers this
                            // callback.
                            Thread.sleep(timeoutInterval);
                            // One retry after the interval: what fails again is reported above
                            timeoutInterval = -1;
                            LibraryLoader.this.start(failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            getCallback().onCompletedLoading(failed);
                        }
                    }
                } else {
                    callback.onCompletedLoading();
                }
            }

            @Override
            public void onPublishProgress(double progress) {
                if (progressCallback != null) {
                    progressCallback.onProgressUpdate(progress);
                }
            }
        });
        // A null downloader is turned into a NetworkException, and nothing is downloaded or
        // reported through the callback.
        if (downloader == null) {
            throw new NetworkException("Unable to reach server");
        }
        downloader.startDownloadingLibraries();
    }

    private LibraryLoaderInstanceCallback getCallback() {
        return callback;
    }

    /**
     * Only assets of type LIBRARY are loaded; other asset types in the list are skipped.
     */
    private void loadDownloadedLibraries(List<Asset> libraries) {
        for (Asset asset : libraries) {
            if (asset.getAssetType() == Asset.Type.LIBRARY) {
                try {
                    // The asset's url is passed as the library name SoLoader resolves, and it only
                    // goes into loadedLibraries after a successful load.
                    SoLoader.loadLibrary(asset.getUrl());
                    loadedLibraries.add(asset);
                } catch (UnsatisfiedLinkError exception) {
                    // Library could not be loaded; mark it for another download
                    exception.printStackTrace();
                    notDownloadedLibraries.add(asset);
                }
            }
        }
    }

    /**
     * The no-argument form means everything loaded; the list form names what did not.
     */
    public interface LibraryLoaderInstanceCallback {
        void onCompletedLoading();

        void onCompletedLoading(List<Asset> notLoadedLibraries);
    }
}
