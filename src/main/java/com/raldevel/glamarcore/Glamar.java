package com.raldevel.glamarcore;

import android.content.Context;

import com.raldevel.glamarcore.common.MeshLoader;
import com.raldevel.glamarcore.network.NetworkManager;

/**
 * Entry point of the core library. It holds the application context that the downloaders, the
 * mesh loader and the library loader read their files directory and system services from.
 */
public class Glamar {

    private static Glamar instance;
    private final Context context;

    private Glamar(Context context) {
        this.context = context;
    }

    /**
     * Sets up the single instance with the application context of the given context. The
     * application calls this once, when its process starts; a later call replaces the instance.
     */
    public static Glamar instantiate(Context context) {
        instance = new Glamar(context.getApplicationContext());
        return instance;
    }

    /**
     * Null until instantiate has been called.
     */
    public static Glamar getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.context;
    }

    public static NetworkManager getNetworkManager() {
        return NetworkManager.getInstance();
    }

    public static MeshLoader getMeshLoader() {
        return MeshLoader.getInstance();
    }
}
