/*
 * Lists the tasks held in MyApplication.beanList and rebuilds that list on create and whenever a
 * "refrish" broadcast arrives. The screen is the adapter's click listener: a delete removes the
 * task from both the shown list and the map, then has DownLoadUtils erase its data and files.
 */
package com.ralrovel.pumoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.ralrovel.piemo.MyApplication;
import com.ralrovel.piemo.R;
import com.ralrovel.piemo.adapter.ListViewApapter;
import com.ralrovel.piemo.utils.DownLoadUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

//下载管理器
public class DowanLoadActivity extends FragmentActivity implements ListViewApapter.OnItemClickListen {
    private ListView lvDownLoad;
    private MyRegisterReceive myRegisterReceive;
    /**
     * Shared with the adapter, which reads it directly, so every change needs
     * notifyDataSetChanged.
     */
    private List<BaseDownloadTask> arrayList=new ArrayList<BaseDownloadTask>(); //数据源
    private ListViewApapter listViewApapter;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_layout);
        myRegisterReceive = new MyRegisterReceive();
        // Registered here and unregistered in onDestroy, so the list follows broadcasts only while
        // this screen exists.
        registerReceiver(myRegisterReceive,new IntentFilter("refrish"));
        // initView has to run first, because initData and initListen both use the adapter it
        // creates.
        initView();
        initData();
        initListen();
    }

    private void initView() {
        lvDownLoad= findViewById(R.id.lv_list);
        listViewApapter = new ListViewApapter(this, arrayList);
        lvDownLoad.setAdapter(listViewApapter);
    }

    private void initData() {
        arrayList.clear();
        // Row order follows the map's iteration order, so positions depend on the map type.
        for (Map.Entry<Integer, BaseDownloadTask> entry : MyApplication.beanList.entrySet()) {
            BaseDownloadTask value = entry.getValue();
            arrayList.add(value);
        }
        listViewApapter.notifyDataSetChanged();
    }

    private void initListen() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listViewApapter.setOnItemClickListen(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myRegisterReceive);
    }

    class MyRegisterReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           initData();

        }
    }

    @Override
    public void deleteDown(int position) {
        // The loop below compares by identity, so only this exact task object is removed, even if
        // another entry is equal to it.
        BaseDownloadTask bean = arrayList.get(position);
        ListIterator<BaseDownloadTask> iterator = arrayList.listIterator();
        while (iterator.hasNext()) {
            BaseDownloadTask next = iterator.next();
            if (bean==next){
                iterator.remove();
            }
        }
        // The map is keyed by task id, so removing the entry here stops the next rebuild from
        // showing the task again.
        MyApplication.beanList.remove(bean.getId());
        DownLoadUtils.getInstance().deleteSingle(bean);
        listViewApapter.notifyDataSetChanged();
    }

    @Override
    public void startDown(int position) {
    }

    @Override
    public void pauseDown(int position) {
    }
}
