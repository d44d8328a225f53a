/*
 * Fetches a JSON configuration document from a URL on the running thread and hands the parsed
 * object to the callback. The body is read line by line with newlines restored and parsed as one
 * JSONObject. Any failure goes to onFailure, including a malformed URL, an error status that makes
 * getInputStream throw, or invalid JSON.
 */
package com.raldevel.glamarcore.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class ConfigurationDownloader implements Runnable {
    private final String TAG = "ConfigDownloader";
    private String configUrl;
    private ConfigurationDownloaderCallback callback;

    public ConfigurationDownloader(String configUrl, ConfigurationDownloaderCallback callback){
        this.configUrl = configUrl;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try{
            URL url = new URL(configUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            StringBuffer buffer = new StringBuffer();
            while ((line = reader.readLine()) != null){
                buffer.append(line+"\n");
            }
            // Because this call sits inside the try, an exception thrown by onCompleted is also
            // reported through onFailure.
            callback.onCompleted(new JSONObject(buffer.toString()));
        }
        catch (MalformedURLException e) {
            callback.onFailure(e);
        } catch (IOException e) {
            callback.onFailure(e);
        } catch (Exception e) {
            callback.onFailure(e);
        }
        finally {
            if (connection != null)
                connection.disconnect();
            // A failure closing the reader also reaches onFailure, even after onCompleted has run.
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                callback.onFailure(e);
            }
        }
    }
}
