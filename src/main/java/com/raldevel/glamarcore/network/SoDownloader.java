/*
 * Downloads one native .so library for an Asset on whatever thread runs it, and reports the
 * outcome through a SoDownloaderCallback. run maps the asset's getUrl() value through SoList.urls
 * to a remote name, builds the download URL from the CPU architecture and that name, and makes
 * sure the target directory exists. downloadFile then streams the HTTP body into a temporary file,
 * publishing percentages when the length is known. copyFile writes the finished temp file to
 * lib<key>.so in the target directory and reports the final path. The constructor sets all four
 * fields, and the later steps only read them.
 */
package com.raldevel.glamarcore.network;

import android.util.Log;

import com.raldevel.glamarcore.utils.Asset;
import com.raldevel.glamarcore.utils.SoList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SoDownloader implements Runnable {
    /**
     * Through getUrl() this serves as a lookup key and as part of the file name, not as a network
     * address; it is also handed back in completion and failure callbacks.
     */
    private Asset libName;
    private String exactDownloadLocationPath;
    private SoDownloaderCallback callback;
    private String cpuArch;

    public SoDownloader(Asset libName,
                        String downloadLocationPath,
                        String cpuArch,
                        SoDownloaderCallback callback) {
        this.libName = libName;
        this.exactDownloadLocationPath = downloadLocationPath;
        this.callback = callback;
        this.cpuArch = cpuArch;
    }

    @Override
    public void run() {
        try {
            URL soUrl;
            // A key missing from SoList.urls fails at once, before any directory or network work.
            if (SoList.urls.containsKey(libName.getUrl())) {
                // URLEncoder form-encodes the mapped name, so a space becomes "+" and a slash
                // becomes "%2F", which keeps the name one path segment.
                String name = "https://assets.example/bucket/" +
                        "soFiles/" + cpuArch + "/" + URLEncoder.encode(SoList.urls.get(libName.getUrl()), "UTF-8") + ".so";
                Log.d(TAG, "run: Url " + name);
                soUrl = new URL(name);
            } else {
                callback.onFailure(new Exception("No Such Library Found"), "The library doesn't exist", libName);
                return;
            }

            File directoryPath = new File(exactDownloadLocationPath);
            // The return value of mkdirs is ignored and existence is checked again, so a directory
            // made by another thread in the meantime still passes.
            if (!directoryPath.exists())
                directoryPath.mkdirs();
            if (!directoryPath.exists()) {

                callback.onFailure(new Exception("Unable to create directory"),
                        "Unable to create directory at the specified location",libName);
                return;
            }
            // For a key of "face" the saved file is "libface.so".
            String fileName = "lib" + libName.getUrl() + ".so";
            File soFile = new File(directoryPath, fileName);

            downloadFile(soUrl, soFile, fileName);
        }catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(e, "Encountered Exception", libName);
        }
    }

    /**
     * parentLocation receives the destination file itself, not its directory; fileName is only
     * passed on to build the completion path.
     */
    private void downloadFile(URL url, File parentLocation, String fileName) {
        OutputStream output = null;
        InputStream input = null;
        HttpURLConnection connection = null;


        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onFailure(new Exception("NetworkError"), "Unable to reach server",libName);
                return;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // The prefix "lib" plus the key meets createTempFile's three-character minimum; the
            // suffix gets no dot, and the file lands in the default temp directory.
            File temp = File.createTempFile("lib" +libName.getUrl(), "so");
            output = new FileOutputStream(temp);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {

                total += count;
                if (fileLength > 0) { // only if total length is known
                    // The product is computed as a long, so large files do not overflow it; for
                    // example, 4096 of 10000 bytes gives 409600 / 10000 = 40 percent.
                    int progress = (int) (total * 100 / fileLength);
                    publishProgress(progress);
                }
                output.write(data, 0, count);
            }
            // The destination is opened only after the whole body is in the temp file, and the
            // temp copy is removed afterwards.
            copyFile(temp,parentLocation,fileName);
            temp.delete();
        } catch (Exception e) {
            callback.onFailure(e,"Something went wrong ",libName);
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
                callback.onFailure(ignored,"Something went wrong ",libName);
            }

            if (connection != null)
                connection.disconnect();
        }

    }

    /**
     * Copies in to out in 1 KiB chunks and, once every chunk is written, reports completion with a
     * path joined from the download directory and fileName.
     */
    private void copyFile(File in, File out,String fileName) {
        InputStream fis = null;
        try {
            fis = new FileInputStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            OutputStream fos = new FileOutputStream(out);
            try {
                byte[] buf = new byte[1024];
                int i;
                while ((i = fis.read(buf)) > 0) {
                    fos.write(buf, 0, i);
                }
                // Completion fires before fos is closed by the finally below.
                callback.onCompleteDownload(libName,exactDownloadLocationPath + "/" +fileName);
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onFailure(e, "Unable to write the library", libName);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e, "Unable to write the library", libName);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The int percentage widens to double through the callback's parameter type.
     */
    private void publishProgress(int progress) {
        Log.d(TAG, "publishProgress: Progress  " + progress + " for lib  " + libName.getUrl());
        callback.onPublishProgress(progress);
    }

    private static String TAG = "SoDownloader";
}
