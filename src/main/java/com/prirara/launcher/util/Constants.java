/*
 * Fixed settings for network image loading; BitmapFileCache takes its cache folder name and file
 * suffix from IMAGE_CACHE_DIR and LOCAL_FILE_SUFFIX.
 */
package com.prirara.launcher.util;

class Constants {

    public static final String TAG = "NetWorkImageView";

    public static final boolean DEBUG = true;
    public static final int MAX_THREADS = 2;

    public static final int CONNECT_TIMEOUT = 60;

    /** 图片缓存技术的可配置常量 */

    public static final String IMAGE_CACHE_DIR = "kerun/pic";//图片本地缓存文件夹名称 

    public static final String LOCAL_FILE_SUFFIX = ".png";//本地文件后缀名

    public static final int LEVEL_TWO_CACHE_CAPACITY = 10;
}
