/*
 * Downloads one file asset over HTTP on whichever thread runs it and stores it in the app's
 * private files directory as name.suffix. NetworkManager checks that same location to decide
 * whether a file asset still needs fetching. The constructor makes sure the download directory
 * exists. run streams the response into a temporary file while reporting progress, and copyFile
 * moves those bytes into the files directory. Progress, success and every failure are reported
 * only through the SoDownloaderCallback.
 */
package com.raldevel.glamarcore.network;

import android.content.Context;

import com.raldevel.glamarcore.Glamar;
import com.raldevel.glamarcore.utils.Asset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AssetFileDownloader implements Runnable {
    private static final String TAG = "AssetFileDownloader";
    private final File downloadLocation;
    private SoDownloaderCallback callback;
    private final Asset asset;

    /**
     * The directory is created eagerly. If mkdirs fails, onFailure fires during construction,
     * before run is ever called.
     */
    AssetFileDownloader(Asset asset, String downloadLocation, SoDownloaderCallback callback) {
        this.asset = asset;
        this.callback = callback;
        this.downloadLocation = new File(downloadLocation);
        if(!this.downloadLocation.exists()) {
            this.downloadLocation.mkdirs();
        }
        if(!this.downloadLocation.exists()) {
            callback.onFailure(new Exception("Unable to create directory"), "Unable to create directory at the specified location", asset);
        }
    }

    @Override
    public void run() {
        File toDownload = new File(downloadLocation, asset.getFileName() + "." + asset.getFileSuffix());
        downloadFile(asset.getUrl(), toDownload, asset.getFileName(), asset.getFileSuffix());
    }

    private void downloadFile(String urlString, File outputFilenameLoc, String fileNamePrefix, String fileSuffix) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Any status other than 200 is reported as a network failure and nothing is written,
            // while the finally block still closes and disconnects.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                callback.onFailure(new Exception("NetworkError"), "Unable to reach server", asset);
                return;
            }

            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            inputStream = connection.getInputStream();
            // Download into a temporary file first, then copy it into the app's files directory
            File tempFile = File.createTempFile(fileNamePrefix, fileSuffix);
            outputStream = new FileOutputStream(tempFile);
            byte data[] = new byte[4096];
            int count;
            long total = 0;
            // Progress is an integer percent of bytes read. With fileLength 8192 and 2048 bytes
            // read, total*100/fileLength gives 25. It is skipped when the length is -1 or 0, which
            // also avoids dividing by zero.
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                if (fileLength > 0) {
                    callback.onPublishProgress(total * 100 / fileLength);
                }
                outputStream.write(data, 0, count);
            }
            // Only a fully written temp file is copied, and the temp file is deleted once copyFile
            // returns.
            copyFile(tempFile, outputFilenameLoc);
            tempFile.delete();
        } catch (Exception e) {
            callback.onFailure(e, "Something went wrong ", asset);
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ioe) {
                callback.onFailure(ioe, "Something went wrong ", asset);
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Writes the bytes through Context.openFileOutput with MODE_PRIVATE, which replaces any
     * earlier file of that name. onCompleteDownload receives the bare file name, without suffix,
     * as soon as every byte is written and before out is closed.
     */
    private void copyFile(File inputFile, File outputFile) {
        InputStream in = null;
        try {
            in = new FileInputStream(inputFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            OutputStream out = Glamar.getContext().openFileOutput(asset.getFileName() + "." +
                                                                  asset.getFileSuffix(), Context.MODE_PRIVATE);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                callback.onCompleteDownload(asset, asset.getFileName());
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onFailure(e, "Unable to write the file", asset);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e, "Unable to write the file", asset);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
