// Stand-in for the cache helper com.cache.store.CacheStore: clear() empties the app's cache folder
// (Context.getCacheDir(), where Glide and Ion keep their caches) and restart() makes the folder
// again so the caches can be written to.
package com.cache.store;

import android.app.Application;

import java.io.File;

public class CacheStore {

    private static CacheStore instance;
    private final File cacheDir;

    private CacheStore(Application application) {
        cacheDir = application.getCacheDir();
    }

    public static synchronized CacheStore getInstance(Application application) {
        if (instance == null) {
            instance = new CacheStore(application);
        }
        return instance;
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    public void restart() {
        cacheDir.mkdirs();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
