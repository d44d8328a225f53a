/*
 * Fetches a JSON mesh configuration and downloads every mesh file it lists, then reports to the
 * callback LibraryLoader passed in. The configuration is held in a static field shared with
 * getFilePath, so file paths can only be resolved once it has been set. Each start() creates a
 * MeshDownloader whose constructor either fetches the config on a new thread or, offline, reads
 * the stored copy. Its start() then blocks on a lock until the config state is known, and
 * downloads the meshes only when a fresh config arrived. Mesh failures are merged with any library
 * failures before the single completion call.
 */
package com.raldevel.glamarcore.common;

import com.raldevel.glamarcore.Glamar;
import com.raldevel.glamarcore.network.ConfigurationDownloader;
import com.raldevel.glamarcore.network.ConfigurationDownloaderCallback;
import com.raldevel.glamarcore.network.NetworkManager;
import com.raldevel.glamarcore.utils.Asset;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeshLoader {
    /**
     * Created lazily by getInstance and reused after that; there is no synchronization, so
     * concurrent first calls could each build an instance.
     */
    private static MeshLoader instance;
    /**
     * Set by the download or by the stored-copy fallback, and left null when neither produced a
     * config.
     */
    private static JSONObject meshConfig;
    private NetworkManager manager;

    private static String TAG = "MeshLoader";

    public MeshLoader() {
        manager = Glamar.getNetworkManager();
    }

    public static MeshLoader getInstance() {
        if (Glamar.getInstance() == null)
            throw new NullPointerException("GlamAR not instantiated");
        if (instance == null) {
            instance = new MeshLoader();
        }
        return instance;
    }

    /**
     * notLoadedLibraries is null when every library loaded; it decides which form of the
     * LibraryLoader callback is used on success.
     */
    protected void start(final LibraryLoader.LibraryLoaderInstanceCallback callback, final List<Asset> notLoadedLibraries) {
        MeshDownloader downloader = new MeshDownloader(new MeshLoadedCallback() {
            @Override
            public void onSuccess() {
                if (notLoadedLibraries == null) {
                    callback.onCompletedLoading();
                } else {
                    callback.onCompletedLoading(notLoadedLibraries);
                }
            }

            @Override
            public void onFailure(List<Asset> failedMeshes) {
                // Failed meshes come first, then the libraries: 2 mesh failures and 1 library give
                // a list of 3 in that order.
                List<Asset> notLoaded = new ArrayList<>(failedMeshes);
                if (notLoadedLibraries != null) {
                    notLoaded.addAll(notLoadedLibraries);
                }
                callback.onCompletedLoading(notLoaded);
            }
        });
        downloader.start();
    }

    /**
     * Needs meshConfig to be set first: when it is null, getJSONObject throws a
     * NullPointerException that the JSONException handler does not catch.
     */
    public String getFilePath(String meshName) {
        String meshFilePath = null;
        try {
            JSONObject meshData = meshConfig.getJSONObject(meshName);
            int version = meshData.getInt("version");
            String fileName = meshData.getString("fileName");
            // For an entry with fileName "face" and version 3, the result is the files directory
            // plus "/face3.txt"; a missing key returns null.
            meshFilePath = Glamar.getContext().getFilesDir().getAbsolutePath() + "/" + fileName + version + ".txt";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return meshFilePath;
    }

    public interface MeshLoadedCallback {
        void onSuccess();

        void onFailure(List<Asset> failedMeshes);
    }

    /**
     * Constructed and started on the same thread; the constructor starts the config fetch, and
     * start() waits for its result.
     */
    private class MeshDownloader {
        private MeshLoadedCallback callback;
        private String meshFileName = "meshConfig.json";
        private String downloadPath = Glamar.getContext().getFilesDir().getAbsolutePath() + "/files";
        /**
         * Guards the handoff of configDownloaded between the fetch thread and start(); notifyAll
         * wakes the waiting start().
         */
        private Object meshDownloaderLock = new Object();
        /**
         * 100 ms before the one retry; it is set to -1 once the retry is used.
         */
        private int timeoutInterval = 100;
        // Null until the config is downloaded (true) or, offline or when the download fails, read
        // from the stored copy and reported at once (false)
        private Boolean configDownloaded;

        MeshDownloader(MeshLoadedCallback meshLoadedCallback) {
            callback = meshLoadedCallback;

            // Offline, the stored copy is read and success is reported before the constructor
            // returns, so start() sees false and exits.
            if (manager.hasActiveNetworkConnection()) {
                downloadMesh();
            } else {
                try {
                    Object object = readLatestMeshConfig(downloadPath + "/" + meshFileName);
                    meshConfig = object == null ? null : new JSONObject((String) object);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                configDownloaded = false;
                meshLoadedCallback.onSuccess();
            }
        }

        private void downloadMesh() {
            ConfigurationDownloaderCallback configurationDownloaderCallback = new ConfigurationDownloaderCallback() {
                @Override
                public void onCompleted(JSONObject jsonObject) {
                    // The new config replaces the static one and overwrites the stored copy before
                    // start() is woken.
                    synchronized (meshDownloaderLock) {
                        meshConfig = jsonObject;
                        storeMeshConfig(meshConfig);
                        configDownloaded = true;
                        meshDownloaderLock.notifyAll();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    // A failed fetch falls back to the stored copy, which leaves meshConfig null
                    // if no copy can be read.
                    try {
                        Object object = readLatestMeshConfig(downloadPath + "/" + meshFileName);
                        meshConfig = object == null ? null : new JSONObject((String) object);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } catch (ClassNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // False tells start() not to download anything; the fallback is still reported
                    // as success, and no mesh failures are listed.
                    synchronized (meshDownloaderLock) {
                        configDownloaded = false;
                        meshDownloaderLock.notifyAll();
                    }
                    callback.onSuccess();
                }
            };
            Thread configurationDownloaderThread = new Thread(new ConfigurationDownloader("https://mesh-config.example/mesh_config.json", configurationDownloaderCallback));
            configurationDownloaderThread.start();
        }

        /**
         * Creates the parent directories, then replaces the file with the compact JSON text; write
         * errors are only printed.
         */
        private void storeMeshConfig(JSONObject jsonObject) {
            File file = new File(downloadPath, meshFileName);

            file.getParentFile().mkdirs();
            try (Writer writer = new BufferedWriter(new FileWriter(file))) {
                writer.write(jsonObject.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public Object readLatestMeshConfig(String path) throws IOException, ClassNotFoundException {
            // Reads the stored config file as text
            File file = new File(downloadPath, meshFileName);
            try (InputStream inputStream = new FileInputStream(file)) {
                // The whole file is read in one call, sized by available(); a missing file ends in
                // the catch and returns null.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                return new String(buffer, "UTF-8");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Blocks the calling thread until the fetch thread sets configDownloaded.
         */
        public void start() {
            try {
                synchronized (meshDownloaderLock) {
                    // The loop waits again after any wakeup while the state is still null.
                    while (configDownloaded == null) {
                        meshDownloaderLock.wait();
                    }
                    // A stored config has been reported already; there is nothing to download
                    if (!configDownloaded) {
                        return;
                    }
                    JSONArray meshList = meshConfig.getJSONArray("meshList");
                    List<Asset> meshAssets = new ArrayList<>();
                    for (int i = 0; i < meshList.length(); i++) {
                        String meshName = (String) meshList.get(i);
                        JSONObject meshData = meshConfig.getJSONObject(meshName);
                        int version = meshData.getInt("version");
                        String fileName = meshData.getString("fileName");
                        String url = meshData.getString("url");
                        // A list entry "face" with version 2 and fileName "f" gives an asset named
                        // "f2" with type "txt", downloaded from its url.
                        Asset meshAsset = new Asset(url, fileName + version, "txt");
                        meshAssets.add(meshAsset);
                    }
                    startDownloading(meshAssets);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Progress is not forwarded, unlike LibraryLoader; only the completion result reaches the
         * callback.
         */
        private void startDownloading(final List<Asset> toBeDownloadedMeshes) {
            NetworkManager.NetworkDownloader downloader = manager.createNetworkDownloaderInstance(toBeDownloadedMeshes, downloadPath, new NetworkManager.NetworkDownloaderCallback() {
                @Override
                public void onPublishProgress(double progress) {
                }

                @Override
                public void onCompleteProcessing(List<Asset> meshesDownloaded, List<Asset> failed) {
                    // The first batch of failures waits timeoutInterval and is downloaded again;
                    // failures from the retry go to onFailure.
                    if (failed.size() != 0) {
                        if (timeoutInterval == -1) {
                            callback.onFailure(failed);
                            return;
                        }
                        try {
                            Thread.sleep(timeoutInterval);
                            // One retry after the interval, as LibraryLoader does: what fails again is reported
                            timeoutInterval = -1;
                            startDownloading(failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onFailure(failed);
                        }
                    } else {
                        callback.onSuccess();
                    }
                }
            });
            downloader.startDownloadingLibraries();
        }
    }
}
