/*
 * Starts a system download as soon as it is constructed: the URL becomes a DownloadManager
 * request, saved in the app's external Downloads folder under the given name and enqueued.
 */
package com.lytwsw.weatherad.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Hands a download to the system DownloadManager, saved under the given name.
 */
public class DownloadManagerUtil {

    public DownloadManagerUtil(Context context, String url, String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id that enqueue returns is not kept, so after this call the system carries out the
        // download on its own.
        downloadManager.enqueue(request);
    }
}
