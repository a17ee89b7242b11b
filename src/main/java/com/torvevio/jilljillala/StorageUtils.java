package com.torvevio.jilljillala;

import android.os.Environment;

final class StorageUtils {

    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
