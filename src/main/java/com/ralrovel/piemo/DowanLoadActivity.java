/*
 * Lists the download tasks held in MyApplication.beanList and lets the user pause, restart or
 * delete each one. onCreate registers a receiver for the "refrish" broadcast, builds the list view
 * and then copies the shared map into arrayList. The adapter reads arrayList directly, so every
 * refresh refills that list in place and notifies the adapter. Row buttons call back into
 * pauseDown, startDown and deleteDown by row position, and the receiver is unregistered in
 * onDestroy.
 */
package com.ralrovel.piemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.ralrovel.piemo.adapter.ListViewApapter;
import com.ralrovel.piemo.utils.DownLoadUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class DowanLoadActivity extends FragmentActivity implements ListViewApapter.OnItemClickListen {
    private ListView lvDownLoad;
    private ListViewApapter listViewApapter;
    /**
     * The adapter is given this exact list instance, so it must be cleared and refilled in place,
     * never replaced by a new list.
     */
    private List<BaseDownloadTask> arrayList = new ArrayList<>();
    private MyRegisterReceive myRegisterReceive;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_layout);
        myRegisterReceive = new MyRegisterReceive();
        // FullscreenActivity sends this action about a second after each download progress or
        // completion event, and each one triggers initData.
        registerReceiver(myRegisterReceive, new IntentFilter("refrish"));
        initView();

        initData();

        initListen();
    }

    private void initView() {
        lvDownLoad = findViewById(R.id.lv_list);
        listViewApapter = new ListViewApapter(this, arrayList);
        lvDownLoad.setAdapter(listViewApapter);
    }


    /**
     * Rebuilds the list in the map's iteration order. The positions passed to the click callbacks
     * index into this snapshot until the next refresh.
     */
    private void initData() {
        arrayList.clear();
        for (Map.Entry<Integer, BaseDownloadTask> beanEntry : MyApplication.beanList.entrySet()) {
            BaseDownloadTask value = beanEntry.getValue();
            arrayList.add(value);
        }


        listViewApapter.notifyDataSetChanged();
    }

    private void initListen() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DowanLoadActivity.this.finish();
            }
        });


        listViewApapter.setOnItemClickListen(this);
    }


    class MyRegisterReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            initData();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myRegisterReceive);

    }


    @Override
    public void pauseDown(int position) {
        // Pauses the task by its FileDownloader id rather than through the task object.
        DownLoadUtils.getInstance().pauseSingle(arrayList.get(position).getId());
    }

    @Override
    public void startDown(int position) {
        BaseDownloadTask baseDownloadTask = arrayList.get(position);
        // reuse() lets a task object that has already run be started again; calling start() on a
        // used task without it is rejected by FileDownloader.
        baseDownloadTask.reuse();
        baseDownloadTask.start();
    }

    @Override
    public void deleteDown(int position) {
        BaseDownloadTask baseDownloadTask = arrayList.get(position);

        // Matches by reference, so every element that is this same task object is dropped,
        // including repeats.
        ListIterator<BaseDownloadTask> baseDownloadTaskListIterator = arrayList.listIterator();
        while (baseDownloadTaskListIterator.hasNext()) {
            BaseDownloadTask baseDownloadTask1 = baseDownloadTaskListIterator.next();
            if (baseDownloadTask == baseDownloadTask1) {
                baseDownloadTaskListIterator.remove();
            }
        }

        // Removing the task from the shared map by id keeps the next broadcast-driven refresh from
        // bringing the row back.
        MyApplication.beanList.remove(baseDownloadTask.getId());

        DownLoadUtils.getInstance().deleteSingle(baseDownloadTask);
        listViewApapter.notifyDataSetChanged();
    }
}
