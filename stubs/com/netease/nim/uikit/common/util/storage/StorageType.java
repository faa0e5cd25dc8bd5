/*
 * Stand-in for the IM UIKit's StorageType (not in the repository): the folders of the app's files on the external
 * storage.
 */
package com.netease.nim.uikit.common.util.storage;

public enum StorageType {
    TYPE_LOG("log/");

    final String path;

    StorageType(String path) {
        this.path = path;
    }
}
