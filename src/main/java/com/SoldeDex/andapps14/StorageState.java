package com.SoldeDex.andapps14;

import android.os.Environment;

/**
 * The external storage's state, where the downloaded episodes are kept.
 */
public class StorageState {

    /** Mounted, even read-only: downloaded files can be read. */
    public static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        // Any other state, such as removed or shared, means the files cannot be read.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Mounted for writing: a download is possible. */
    public static boolean isWritable() {
        // A read-only mount counts as not writable here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
