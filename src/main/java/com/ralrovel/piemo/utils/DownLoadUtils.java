/*
 * Wraps the FileDownloader library in one app-wide instance that starts a download, pauses tasks,
 * and deletes task data and files. startMulti builds a library listener around a caller's
 * DownloadListener, stores it in the shared downloadListener field, and queues the task with it.
 * Each library callback logs the event and forwards it to the caller. The stored listener is also
 * what stopMulti pauses by and what every callback filters on, so startMulti has to run before
 * stopMulti, and only the latest call's tasks report back.
 */
package com.ralrovel.piemo.utils;

import android.util.Log;

import com.ralrovel.piemo.interf.DownloadListener;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownLoadUtils {

    /**
     * This is the library's default root plus a downloader_save subfolder. startMulti treats it as
     * a directory, so the library chooses each file name.
     */
    public String mSaveFolder=FileDownloadUtils.getDefaultSaveRootPath()+ File.separator+"downloader_save"; //下载多个任务文件夹路径
    /**
     * Replaced by each startMulti call, and read by stopMulti and by every callback filter.
     */
    private FileDownloadListener downloadListener;
    private DownLoadUtils(){

    }
    public static DownLoadUtils downLoadUtils;
    /**
     * Creates the single instance lazily. The inner null check stops two threads that both passed
     * the outer check from each creating an instance.
     */
    public static DownLoadUtils getInstance(){
        if (downLoadUtils==null){
            //防止多线程重复加锁
            synchronized (DownLoadUtils.class){
                //防止并发操作
                if (downLoadUtils==null){
                    downLoadUtils=new DownLoadUtils();
                }
            }
        }
        return downLoadUtils;
    }

      /**
       * Returns a new listener on each call. Because startMulti stores it, an identity check
       * against downloadListener separates current tasks from older ones. A null downListener
       * means events are only logged.
       */
      public    FileDownloadListener  createLis(final DownloadListener downListener) {
        return new FileDownloadSampleListener() {

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // A task bound to any other listener, such as one made by an earlier startMulti,
                // has its events dropped here. Every callback below repeats this check.
                if (task.getListener() != DownLoadUtils.this.downloadListener) {
                    return;
                }

                // Percent is logged as a fraction: 250 of 1,000 bytes logs 0.25.
                Log.e("downloader", "pending taskId:" + task.getId()
                        +",fileName:"+task.getFilename()
                        + ",soFarBytes:" + soFarBytes
                        + ",totalBytes:" + totalBytes
                        + ",percent:" + soFarBytes * 1.0 / totalBytes);

                if (downListener!=null) {
                    downListener.pending(task,soFarBytes,totalBytes);
                }
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != DownLoadUtils.this.downloadListener) {
                    return;
                }
                Log.e("downloader", "progress taskId:" + task.getId()
                        +",fileName:"+task.getFilename()
                        + ",soFarBytes:" + soFarBytes
                        + ",totalBytes:" + totalBytes
                        + ",percent:" + soFarBytes * 1.0 / totalBytes
                        + ",speed:" + task.getSpeed()
                );
                if (downListener!=null) {
                    downListener.progress(task,soFarBytes,totalBytes);
                }
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
                if (task.getListener() != DownLoadUtils.this.downloadListener) {
                    return;
                }
                Log.e("downloader", "blockComplete taskId:" + task.getId()+",filePath:"+task.getPath()+",fileName:"+task.getFilename()
                        +",speed:"+task.getSpeed()+",isReuse:"+task.reuse());
                if (downListener!=null) {
                    downListener.blockComplete(task);
                }
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                if (task.getListener() != DownLoadUtils.this.downloadListener) {
                    return;
                }
                Log.e("downloader", "completed taskId:" + task.getId() + ",isReuse:" + task.reuse());

                if (downListener!=null) {
                    downListener.completed(task);
                }
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != DownLoadUtils.this.downloadListener) {
                    return;
                }
                Log.e("downloader", "paused taskId:" + task.getId()
                        + ",soFarBytes:" + soFarBytes
                        + ",totalBytes:" + totalBytes
                        + ",percent:" +  soFarBytes * 1.0 / totalBytes);
                if (downListener!=null) {
                    downListener.paused(task,soFarBytes,totalBytes);
                }
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if (task.getListener() != DownLoadUtils.this.downloadListener) {
                    return;
                }
                Log.e("downloader", "error taskId:" + task.getId()+",e:"+e.getLocalizedMessage());
                if (downListener!=null) {
                    downListener.error(task,e);
                }
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                if (task.getListener() != DownLoadUtils.this.downloadListener) {
                    return;
                }
                Log.e("downloader", "warn taskId:" + task.getId());
                if (downListener!=null) {
                    downListener.warn(task);
                }
            }
        };

    }

    /**
     * 单个任务的暂停操作
     */
  public void pauseSingle(int taskId) {
        //暂停
        Log.e("downloader", "pause_single task:"+taskId);
        // Takes the library task id, so callers pass BaseDownloadTask.getId of the task they want
        // to pause.
        FileDownloader.getImpl().pause(taskId);

    }

    /**
     * 删除文件的操作
     */
   public void deleteSingle(BaseDownloadTask task) {
       // Clears the library's stored record for this task first. The returned flag is only logged.
       boolean deleteDataBase = FileDownloader.getImpl().clear(task.getId(), task.getPath());
       // The task path is a folder, because startMulti set it as a directory, so the file name is
       // appended to reach the file.
       File mSingleFile = new File(task.getPath() + File.separator + task.getFilename());
       boolean deleted = false;
       if (mSingleFile.exists())
           deleted = mSingleFile.delete();
       Log.e("downloader", "delete_single file,deleteDataBase:" + deleteDataBase + ",mSinglePath:" + task.getPath()+",delate:"+deleted);
        // The unfinished download lives in a temp file next to the target. It is deleted here as
        // well, and the result is ignored.
        File mSingleTempFile = new File(FileDownloadUtils.getTempPath(mSingleFile.getPath()));
        mSingleTempFile.delete();
    }
  //开启执行多任务的队列
  public  void startMulti(final  DownloadListener listener,String url){
      // A new listener on every call replaces the old one. This changes what stopMulti pauses and
      // which tasks' callbacks get past the filter.
      downloadListener=createLis(listener);
      final FileDownloadQueueSet queueSet = new FileDownloadQueueSet(this.downloadListener);
      final List<BaseDownloadTask> tasks = new ArrayList<>();
      // The true flag marks mSaveFolder as a directory, so the file is created inside it.
      BaseDownloadTask task = FileDownloader.getImpl().create(url)
              .setPath(mSaveFolder,true);
      tasks.add(task);

      // These settings allow up to 100 progress callbacks at least 100 ms apart, and 3 automatic
      // retries on failure.
      int callbackProgressTimes = 100;//100%分为100个区间
      queueSet.setCallbackProgressTimes(callbackProgressTimes);//设置进度回调次数
      queueSet.setCallbackProgressMinInterval(100);
      queueSet.setAutoRetryTimes(3);
      // A library-wide setting that spaces out the callbacks posted to the main thread.
      FileDownloader.enableAvoidDropFrame();
      // Queued tasks run one after another; this queue holds a single task, which start then
      // launches.
      queueSet.downloadSequentially(tasks);
      queueSet.start();
    }
    public  void stopMulti(){
        // Pauses every task bound to the listener from the latest startMulti.
        FileDownloader.getImpl().pause(downloadListener);//-------单个队列

    }
    /**
     * 删除所有的文件
     */
    public  void deleteAllFile() {
        // File.delete fails on a non-empty directory, so the files of a subfolder such as
        // downloader_save go first.
        FileDownloader.getImpl().clearAllTaskData();
        // Walks the library's whole default root, not only downloader_save, and keeps the root
        // folder itself.
        File mSaveFile=new File(FileDownloadUtils.getDefaultSaveRootPath());
        if (mSaveFile.exists()) {
            if (mSaveFile.isDirectory()) {
                File[] files = mSaveFile.listFiles();
                if (files != null) {
                    // Two levels are handled: each direct child of an entry is deleted, then the
                    // entry. For a plain file, listFiles gives null, so only the file is deleted.
                    for (File f : files) {
                        File[] inner = f.listFiles();
                        if (inner != null) {
                            for (File g : inner) {
                                g.delete();
                            }
                        }
                        f.delete();
                    }
                }
            }
        }
    }
}
