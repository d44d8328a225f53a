/*
 * Checks connectivity and which native libraries and asset files are already on disk, then drives
 * their download. createNetworkDownloaderInstance yields a NetworkDownloader, whose
 * startDownloadingLibraries hands one Threader task to each library or file asset. Each task
 * reports back through the SoDownloaderCallback methods, which sort assets into downloaded and
 * failed lists. When every required asset has reported, an AssetsDownloader loads the lips,
 * eyeliner and hair images. Only after that is onCompleteProcessing called.
 */
package com.raldevel.glamarcore.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.raldevel.glamarcore.Glamar;
import com.raldevel.glamarcore.common.Threader;
import com.raldevel.glamarcore.utils.Asset;
import com.raldevel.glamarcore.utils.Assets;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkManager {


    private static NetworkManager instance;

    /**
     * Throws NullPointerException while Glamar.getInstance() is null. Otherwise the first call
     * creates the shared instance and later calls return it.
     */
    public static NetworkManager getInstance() {
        if (Glamar.getInstance() == null) {
            throw new NullPointerException("GlamAR not instantiated");
        }
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public boolean hasActiveNetworkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) Glamar.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network and counts as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * A library is looked up as lib<url>.so under downloadLocation, so url foo gives
     * downloadLocation/libfoo.so. A file asset is looked up as name.suffix in the app files
     * directory, where AssetFileDownloader stores it. Assets of any other type are never returned.
     */
    public List<Asset> getLibrariesNotDownloaded(List<Asset> libraries, String downloadLocation) {
        List<Asset> notDownloadedLibraries = new ArrayList<>();
        for (Asset asset : libraries) {

            if (asset.getAssetType() == Asset.Type.LIBRARY) {
                File toDownload = new File(downloadLocation + "/" + "lib" + asset.getUrl() + ".so");
                if (!toDownload.exists()) {
                    notDownloadedLibraries.add(asset);
                }
            } else if (asset.getAssetType() == Asset.Type.FILE) {
                if (!checkAssetFileExist(asset.getFileName() + "." + asset.getFileSuffix())) {
                    notDownloadedLibraries.add(asset);
                }
            }
        }
        return notDownloadedLibraries;
    }


    private boolean checkAssetFileExist(String fileName) {
        String filePath = Glamar.getContext().getFilesDir().getAbsolutePath();
        File sourceLocation = new File(filePath, fileName);
        if (sourceLocation.exists()) {
            return true;
        }
        return false;
    }

    public String queryCpuArch() {
        // Hyphens become underscores, so arm64-v8a becomes arm64_v8a.
        return Build.CPU_ABI.replace("-", "_");
    }

    public NetworkDownloader createNetworkDownloaderInstance(List<Asset> requiredLibraries,
            String downloadLocation, NetworkDownloaderCallback callback) {
        // Returns null when offline, so callers must check before starting downloads.
        if (!hasActiveNetworkConnection()) {
            return null;
        }
        return new NetworkDownloader(requiredLibraries, downloadLocation, queryCpuArch(), callback);
    }


    public interface NetworkDownloaderCallback {
        void onCompleteProcessing(List<Asset> downloadedLibraries,
                                  List<Asset> notDownloadedLibraries);

        void onPublishProgress(double percent);
    }

    /**
     * Tracks one batch. librariesDownloading holds submitted assets still outstanding. The first
     * report for an asset moves it into downloadedLibraries or notDownloadedLibraries.
     */
    public class NetworkDownloader implements SoDownloaderCallback {
        private List<Asset> requiredLibraries;
        private String downloadLocation;
        private String cpuArch;
        private NetworkDownloaderCallback callback;

        private List<Asset> librariesDownloading = new ArrayList<>();
        private List<Asset> notDownloadedLibraries = new ArrayList<>();
        private List<Asset> downloadedLibraries = new ArrayList<>();
        private Threader threader = Threader.getInstance();
        private AtomicBoolean hasStartedProcessing = new AtomicBoolean(false);
        private String TAG = "NetworkDownloader";

        NetworkDownloader(List<Asset> requiredLibraries, String downloadLocation,
                          String cpuArch, NetworkDownloaderCallback callback) {
            this.requiredLibraries = requiredLibraries;
            this.downloadLocation = downloadLocation;
            this.cpuArch = cpuArch;
            this.callback = callback;
        }

        public synchronized void startDownloadingLibraries() {
            // compareAndSet turns any later call into a no-op, so no asset is submitted twice.
            // Adding an asset after submitting it is still ordered correctly: the completion
            // callbacks synchronize on this object and wait until this method returns.
            if (hasStartedProcessing.compareAndSet(false, true)) {
                for (Asset asset : requiredLibraries) {
                    if (asset.getAssetType() == Asset.Type.LIBRARY) {
                        Runnable libDownloader =
                                new SoDownloader(asset, downloadLocation, cpuArch, this);
                        threader.submitTask(libDownloader, asset.getUrl(), true);
                        librariesDownloading.add(asset);
                    } else if (asset.getAssetType() == Asset.Type.FILE) {
                        Runnable libDownloader = new AssetFileDownloader(asset, downloadLocation, this);
                        threader.submitTask(libDownloader, asset.getUrl(), true);
                        librariesDownloading.add(asset);
                    }
                }
            }
        }

        /**
         * Gives the fraction of required assets no longer outstanding. For example, 4 required
         * with 1 still downloading gives 0.75, and an empty requiredLibraries gives NaN.
         */
        public double progress() {
            return (double) (requiredLibraries.size() - librariesDownloading.size())
                    / requiredLibraries.size();
        }

        @Override
        public synchronized void onCompleteDownload(Asset asset, String filePath) {
            // A repeated report finds the asset already gone and throws instead of counting it
            // twice.
            if (!librariesDownloading.contains(asset)) {
                throw new ConcurrentModificationException("Library was already removed from the list");
            }
            librariesDownloading.remove(asset);
            if (downloadedLibraries.contains(asset)) {
                throw new ConcurrentModificationException("Library was already downloaded");
            }
            downloadedLibraries.add(asset);
            checkIfProcessingIsComplete();
        }

        @Override
        public synchronized void onFailure(Exception exception, String message, Asset asset) {

            Log.e(TAG, "Unable to download library " + asset + "." + message);
            exception.printStackTrace();
            if (!librariesDownloading.contains(asset)) {
                throw new ConcurrentModificationException("Library was already removed from the list");
            }
            librariesDownloading.remove(asset);
            if (notDownloadedLibraries.contains(asset)) {
                throw new ConcurrentModificationException("Library was already downloaded");
            }
            notDownloadedLibraries.add(asset);
            checkIfProcessingIsComplete();
        }

        @Override
        public void onPublishProgress(double percent) {
            // Blends finished assets with the current file's percent over required+1 slots. For
            // example, with 3 required, 1 done and the current file at 50: (100+50)/400*100 gives
            // 37.5.
            double overallPercent =
                    (downloadedLibraries.size() * 100 + percent) / ((requiredLibraries.size()) * 100 + 100) *
                    100d;
            callback.onPublishProgress(overallPercent);
        }

        private void checkIfProcessingIsComplete() {
            // Completion needs a report for every required asset. Only then does the image load
            // start, and onCompleteProcessing waits for it.
            if (downloadedLibraries.size() + notDownloadedLibraries.size() == requiredLibraries.size()) {
                ArrayList<Asset> assetList = new ArrayList<>();
                assetList.addAll(Assets.initializeLipsAssets());
                assetList.addAll(Assets.initializeEyelinerAssets());
                assetList.addAll(Assets.initializeHairAssets());
                AssetsDownloader assetsDownloader =
                        new AssetsDownloader(Glamar.getContext(), assetList, downloadLocation,
                                                    new AssetsDownloader.AssetDownloaderCallback() {
                                                        @Override
                                                        public void onCompleted() {
                                                            callback.onCompleteProcessing(downloadedLibraries,
                                                                                                 notDownloadedLibraries);
                                                        }

                                                        @Override
                                                        public void onFailure(Exception e, String message,
                                                                String assetName) {
                                                            e.printStackTrace();
                                                            Log.d(TAG, "onFailure: " + message);
                                                            Log.d(TAG, "onFailure: message " + e.getMessage());
                                                            Log.d(TAG, "onFailure: cause " + e.getCause());
                                                        }
                                                    });

                threader.submitTask(assetsDownloader, "", true);
            }
        }
    }
}
