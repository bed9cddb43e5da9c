/*
 * Sets FileDownloader up once when the app process starts, and holds the process-wide map of
 * running download tasks.
 */
package com.ralrovel.piemo;

import android.app.Application;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MyApplication extends Application {

    /**
     * Running downloads by task id; the download list shows them.
     */
    public static Map<Integer, BaseDownloadTask> beanList = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // This sits in onCreate, which runs before any activity, so the library is ready before
        // any screen asks it for a download.
        FileDownloader.setup(this);
    }
}
