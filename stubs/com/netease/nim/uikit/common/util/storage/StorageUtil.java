/*
 * Stand-in for the IM UIKit's StorageUtil (not in the repository): where the app writes its files on the external
 * storage.
 */
package com.netease.nim.uikit.common.util.storage;

import android.os.Environment;

public class StorageUtil {
    public static boolean isExternalStorageExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The path of the file in the folder of its type. */
    public static String getWritePath(String fileName, StorageType type) {
        return Environment.getExternalStorageDirectory() + "/nim/" + type.path + fileName;
    }
}
