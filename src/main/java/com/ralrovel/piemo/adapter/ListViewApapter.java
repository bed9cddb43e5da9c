/*
 * Binds each download task in a shared list to a row that shows its file name, speed, percent
 * progress, and start and delete buttons. Rows are recycled through a holder kept in the view tag,
 * so every bind rewrites all fields and click handlers. Button clicks go by position to the one
 * registered OnItemClickListen.
 */
package com.ralrovel.piemo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrovel.piemo.R;
import com.liulishuo.filedownloader.BaseDownloadTask;

import java.util.List;

public class ListViewApapter extends BaseAdapter {
    private OnItemClickListen onItemClickListen;
    private Context context;//上下文环境
    /**
     * The list is held, not copied, so the owner's later changes show once it calls
     * notifyDataSetChanged.
     */
    private List<BaseDownloadTask> list;//数据源

    public ListViewApapter(Context context,List<BaseDownloadTask> list) {
        this.context=context;
        this.list=list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so a row's id shifts when items before it are removed.
        return i;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup) {
        final MyViewHodler holder;
        // A null view means there is no row to recycle, so a new one is inflated and its holder is
        // stored in the tag for later binds to read back.
        if (view==null){
            view=View.inflate(context, R.layout.item_listview_layout,null);
            holder = new MyViewHodler(view);
            view.setTag(holder);
        }else {
            holder= (MyViewHodler) view.getTag();
        }
        BaseDownloadTask bean = list.get(position);
        String name = bean.getFilename();
        int speed = bean.getSpeed();//速度
        long largeFileSoFarBytes = bean.getLargeFileSoFarBytes();
        // For example, 5,000 total bytes give onePercent 50, so 1,250 bytes done shows progress 25.
        long onePercent = bean.getLargeFileTotalBytes() / 100;
        // Concatenating with an empty string turns a null name into the text "null" instead of
        // failing.
        holder.tvItemName.setText(""+name);
        // This is integer division: a speed of 2,500 shows 2M/S, and anything under 1,000 shows
        // 0M/S.
        holder.tvJd.setText(speed/1000+"M/S");
        holder.progressBar.setMax(100);
        //总大小未知或不足100字节时进度为0
        holder.progressBar.setProgress(onePercent > 0 ? (int) (largeFileSoFarBytes / onePercent) : 0);
        // A reused row keeps the last task's text, so the text is set from this task's state.
        holder.btnStart.setText(bean.isRunning() ? "开始" : "暂停");
        // Both listeners are set again on every bind, so a recycled row reports its current
        // position and not the one it was built for.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if (onItemClickListen!=null){
                   onItemClickListen.deleteDown(position);
               }
            }
        });
        holder.btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text shows the pause state. "暂停" calls startDown and flips the text
                // to "开始"; any other text calls pauseDown. Nothing happens without a listener.
                String text=holder.btnStart.getText().toString();
                if (onItemClickListen!=null) {
                    if (TextUtils.equals("暂停",text)) {
                        holder.btnStart.setText("开始");
                        onItemClickListen.startDown(position);
                    } else {
                        holder.btnStart.setText("暂停");
                        onItemClickListen.pauseDown(position);
                    }
                }
            }
        });

        return view;
    }
    /**
     * Caches the row's child views, so findViewById runs once per inflated row and not on every
     * bind.
     */
    static class MyViewHodler{
        private final ProgressBar progressBar;
        private final TextView tvItemName;
        private final Button btnDelete;
        private final Button btnStart;
        private final TextView tvJd;

        public MyViewHodler(View view) {
            progressBar= view.findViewById(R.id.progressBar);
            tvItemName= view.findViewById(R.id.tv_name_item);
            btnDelete= view.findViewById(R.id.btn_delete);
            btnStart= view.findViewById(R.id.btn_start);
            tvJd= view.findViewById(R.id.tv_jd);
        }
    }
    /**
     * Only one listener is kept, and a later call replaces it. Null turns all row clicks off.
     */
    public void setOnItemClickListen(ListViewApapter.OnItemClickListen onItemClickListen) {
        this.onItemClickListen = onItemClickListen;
    }
    /**
     * Receives row button clicks as list positions into the adapter's data source.
     */
    public  interface OnItemClickListen {
        void deleteDown(int position); //删除当前任务
        void  startDown(int position); //开始
        void pauseDown(int position); //暂停
    }


}
