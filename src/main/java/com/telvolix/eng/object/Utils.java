package com.telvolix.eng.object;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage helpers for ImageCache.
 */
public class Utils {

    /**
     * True when the primary external storage can be removed, such as an SD card.
     */
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * The app's cache directory on external storage. Null when the storage is not available.
     */
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }
}
