package com.cysavio.primum;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Lists asset directories from an optional "__index" manifest, falling back to AssetManager.list().
public class AssetManagerHelper {
    /**
     * Shared by all instances. It maps a path with no leading or trailing slash to its entries,
     * and is filled once from "__index" or else one path at a time.
     */
    private static Map<String,String[]> listCache;
    private static boolean listCacheFromFile = false;
    private static Object listCacheLock = new Object();

    private void lazyInitCaches() {
        synchronized (listCacheLock) {
            if (listCache == null) {
                ObjectInputStream ois = null;
                try {
                    ois = new ObjectInputStream(assetManager.open("__index"));
                    listCache = (Map<String,String[]>)ois.readObject();
                    // Once set, the manifest counts as complete: paths missing from it list as
                    // empty, and AssetManager is never asked.
                    listCacheFromFile = true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException ex) {
                } finally {
                    if (ois != null)
                        try { ois.close(); } catch (IOException e) {}
                }
                // A missing or unreadable manifest leaves an empty map, so every new path falls
                // back to AssetManager.list() and its result is cached. list() fills it outside the
                // lock, so the map is synchronized.
                if (listCache == null) {
                    Log.w(TAG, "Asset manifest not found. Recursive copies and directory listing will be slow.");
                    listCache = Collections.synchronizedMap(new HashMap<String,String[]>());
                }
            }
        }
    }

    private final AssetManager assetManager;
    private static final String TAG = "winrest";

    public AssetManagerHelper(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public String[] list(String path) throws IOException {
        // Strip leading slash from the path and strip trailing slash if it exists.
        if(path.startsWith("/"))
            path = path.substring(1);
        // Example: "/fonts/" and "fonts" both look up the key "fonts".
        if(path.endsWith("/"))
            path = path.substring(0,path.length()-1);

        lazyInitCaches();
        String[] result = listCache.get(path);
        if(result == null) {
            if(listCacheFromFile)
                result = new String[0];
            else
            {
                result = assetManager.list(path);
                listCache.put(path, result);
            }
        }

        return result;
    }

    public boolean isDirectory(String name) {
        try {
            // An empty directory and a missing path both count as not a directory, since only the
            // entry count is checked.
            return (list(name).length != 0);
        } catch(IOException e) {}
        return false;
    }

    public InputStream open(String path) throws IOException {
        return assetManager.open(path);
    }
}
