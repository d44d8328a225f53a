/*
 * Loads a list of image assets through Glide one at a time, leaving them in Glide's caches, and
 * then reports completion. After each request, run blocks its own thread on objectLock until a
 * Glide callback sets assetDone and notifies, so loads never overlap. The loaded drawables are not
 * kept. A failed image load simply moves on to the next asset. Only directory creation in the
 * constructor reports onFailure.
 */
package com.raldevel.glamarcore.network;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.raldevel.glamarcore.utils.Asset;

import java.io.File;
import java.util.ArrayList;

public class AssetsDownloader implements Runnable {
    private static final String TAG = "AssetsDownloader";
    private final Context mContext;
    private final File downloadLocation;
    /**
     * Guards assetDone, which hands the end of one load from Glide's callback to the waiting run
     * thread.
     */
    private Object objectLock = new Object();
    private boolean assetDone;
    private AssetDownloaderCallback callback;
    private final ArrayList<Asset> assets;

    AssetsDownloader(Context context, ArrayList<Asset> assets, String filePath, AssetDownloaderCallback callback) {
        this.assets = assets;
        this.mContext = context;
        this.callback = callback;
        downloadLocation = new File(filePath);
        if(!this.downloadLocation.exists()) {
            this.downloadLocation.mkdirs();
        }
        if(!this.downloadLocation.exists()) {
            callback.onFailure(new Exception("Unable to create directory"), "Unable to create directory at the specified location", TAG);
        }
    }

    @Override
    public void run() {
        for(Asset asset : assets){
            synchronized (objectLock){
                assetDone = false;
                downloadImageAsset(asset.getUrl());
                // Block until Glide reports the asset as loaded or failed. An asset already in
                // Glide's memory cache reports before this point, so the flag is checked first.
                try {
                    while (!assetDone) objectLock.wait();
                } catch (InterruptedException e) {
                    // An interrupt abandons the wait for the current asset. The loop continues
                    // with the next one, and onCompleted is still called.
                    e.printStackTrace();
                }
            }
        }
        callback.onCompleted();
    }
    private void downloadImageAsset(String url){

        // Success arrives through the target's onResourceReady and failure through onLoadFailed.
        // Both set assetDone under the lock and call notifyAll to wake the run loop.
        Glide.with(mContext).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                        boolean isFirstResource) {
                synchronized (objectLock){
                    assetDone = true;
                    objectLock.notifyAll();
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide go on to deliver the drawable to the CustomTarget,
                // whose callback releases the waiter.
                return false;
            }
        }).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                synchronized (objectLock){
                    assetDone = true;
                    objectLock.notifyAll();
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }
        });
    }
    /**
     * onFailure receives TAG as its name argument, not an asset name.
     */
    public interface AssetDownloaderCallback{
        void onCompleted();
        void onFailure(Exception e, String message, String assetName);
    }

}
