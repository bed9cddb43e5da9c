/*
 * Mirrors the download library's task events, so callers get pending, progress, pause, completion,
 * warning and error reports through their own type.
 */
package com.ralrovel.piemo.interf;

import com.liulishuo.filedownloader.BaseDownloadTask;

public interface DownloadListener {
    void pending(BaseDownloadTask task, int soFarBytes, int totalBytes);

    void progress(BaseDownloadTask task, int soFarBytes, int totalBytes);

    void completed(BaseDownloadTask task);

    void paused(BaseDownloadTask task, int soFarBytes, int totalBytes);

    void error(BaseDownloadTask task, Throwable e);
    void warn(BaseDownloadTask task);

    void blockComplete(BaseDownloadTask task);
}
