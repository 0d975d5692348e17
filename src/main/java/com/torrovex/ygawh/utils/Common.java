/*
 * Holds the app's folder path on external storage, ending in a slash.
 */
package com.torrovex.ygawh.utils;

import android.os.Environment;

public class Common {
    /**
     * App文件夹
     */
    public static final String MainPath = Environment.getExternalStorageDirectory().getPath() + "/YGAWH/";
}
