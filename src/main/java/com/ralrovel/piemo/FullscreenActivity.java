/*
 * Shows a web page in a WebView and reacts to the URLs it navigates to. WeChat and Alipay scheme
 * URLs only show a toast, while links that look like APKs start a chain of permission request,
 * download and install. Each WebViewClient callback stores the matched URL in payUrl and posts a
 * message code from 0 to 3 to handler, so the real work runs later on the main thread. Code 2 asks
 * for storage permissions, and onGranted checks the install-unknown-apps permission before
 * downLoadApk starts a FileDownloader task. The download listener keeps MyApplication.beanList in
 * step with live tasks and posts code 3, which broadcasts "refrish" so DowanLoadActivity reloads
 * its list.
 */
package com.ralrovel.piemo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.ralrovel.piemo.interf.DownloadListener;
import com.ralrovel.piemo.utils.DownLoadUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.lytwsw.weatherad.utils.DownloadManagerUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FullscreenActivity extends FragmentActivity implements OnPermissionCallback {


    private WebView webView;
    private ProgressBar progressBar;
    private Button btnCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        initView();


    }

    private void initView() {
        btnCount = findViewById(R.id.btn_cunt);
        progressBar = findViewById(R.id.pro_load);
        webView = findViewById(R.id.web_xiaomi);

        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = webView.getSettings();

        webSettings.getUserAgentString();
        webSettings.setDefaultTextEncodingName("UTF-8");

        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setAllowFileAccess(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);

        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setSupportMultipleWindows(false);

        webView.setWebViewClient(new WebViewClient() {


            // On newer platform versions WebView calls this overload, and on older ones it calls
            // the String overload below.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                String url = request.getUrl().toString();

                Log.e("url", "shouldOverride " + url);
                // This is a prefix test on "weixin", so any URL starting with that text matches.
                // Returning true stops the WebView from loading the URL itself.
                if (url.startsWith("weixin")) {
                    payUrl = url;
                    // A zero delay still queues the message, so the handler runs after this
                    // callback has returned.
                    handler.sendEmptyMessageDelayed(0, 0);

                    return true;
                } else if (url.startsWith("alipay://") || url.startsWith("alipays://") || url.startsWith("alipayqr://")) {
                    payUrl = url;
                    handler.sendEmptyMessageDelayed(1, 0);

                    return true;
                } else {

                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {


                if (url.startsWith("weixin")) {
                    payUrl = url;
                    handler.sendEmptyMessageDelayed(0, 0);
                    return true;

                } else if (url.startsWith("alipay://") || url.startsWith("alipays://") || url.startsWith("alipayqr://")) {
                    payUrl = url;
                    handler.sendEmptyMessageDelayed(1, 0);
                    return true;
                } else if (url.endsWith(".apk") || url.contains("download2") || url.contains(".apk")) {
                    payUrl = url;
                    handler.sendEmptyMessageDelayed(2, 0);

                }


                return super.shouldOverrideUrlLoading(view, url);

            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.e("feifei", "onPageStarted " + url);

                // The bar is hidden as soon as any page starts, so it never stays visible through
                // a load.
                progressBar.setVisibility(View.GONE);
                // The same scheme checks are repeated here for URLs that reach page start without
                // being caught in shouldOverrideUrlLoading.
                if (url.startsWith("weixin")) {
                    payUrl = url;
                    handler.sendEmptyMessageDelayed(0, 0);
                }
                if (url.startsWith("alipay://") || url.startsWith("alipays://") || url.startsWith("alipayqr://")) {
                    payUrl = url;
                    handler.sendEmptyMessageDelayed(1, 0);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                if (url.startsWith("weixin")) {
                    payUrl = url;
                    handler.sendEmptyMessageDelayed(0, 0);
                }
                if (url.startsWith("alipay://") || url.startsWith("alipays://") || url.startsWith("alipayqr://")) {
                    payUrl = url;
                    handler.sendEmptyMessageDelayed(1, 0);
                }
            }
        });


        webView.loadUrl("https://portal.example/regcid?cid=239c49");

        btnCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FullscreenActivity.this, DowanLoadActivity.class));
            }
        });
    }


    private void callUpWeixin() {
        Toast.makeText(FullscreenActivity.this, "本客户端仅供挂机使用", Toast.LENGTH_SHORT).show();
    }


    private void callUpZfb() {
        Toast.makeText(FullscreenActivity.this, "本客户端仅供挂机使用", Toast.LENGTH_SHORT).show();
    }


    /**
     * XXPermissions reports the outcome to onGranted or onDenied, which this activity implements.
     */
    private void requestPermission() {
        XXPermissions.with(this)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE)
                .request(this);
    }

    /**
     * Holds the last matched URL. It is shared by the WebView callbacks, the handler and the
     * permission callbacks, so a newer match overwrites it before an earlier request has been
     * handled.
     */
    private String payUrl = "";
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    callUpWeixin();
                    break;
                case 1:
                    callUpZfb();
                    break;
                case 2:
                    requestPermission();
                    break;
                case 3:
                    sendBroadcast(new Intent("refrish"));
                    break;
            }
        }
    };


    @Override
    public void onGranted(List<String> permissions, boolean all) {

        // all is true only when every requested permission was granted.
        if (all) {

            // From Android 8.0, installing APKs also needs the per-app "install unknown apps"
            // permission, which canRequestPackageInstalls reports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                if (getPackageManager().canRequestPackageInstalls()) {

                    downLoadApk(payUrl);


                } else {

                    Toast.makeText(this, "请授予权限后下载", Toast.LENGTH_SHORT).show();

                    // The package: URI opens the settings page for this app only, not the full
                    // list of apps.
                    Uri packageURI = Uri.parse("package:" + getPackageName());

                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);

                    startActivityForResult(intent, 0);


                }
            } else {

                downLoadApk(payUrl);
            }

        } else {

            Toast.makeText(this, "请授予权限后下载", Toast.LENGTH_SHORT).show();

        }

    }


    /**
     * Hands payUrl to DownloadManagerUtil and passes the current time in milliseconds, as a
     * decimal string, as the second argument.
     */
    private void downLoadApk() {

        Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show();
        long timeMillis = System.currentTimeMillis();

        new DownloadManagerUtil(FullscreenActivity.this, payUrl, "" + timeMillis);
    }

    @Override
    public void onDenied(List<String> permissions, boolean never) {

        if (never) {
            // 被永久拒绝时跳转到允许安装未知来源应用的设置页面
            Toast.makeText(this, "请授予权限后下载", Toast.LENGTH_SHORT).show();

            Uri packageURI = Uri.parse("package:" + getPackageName());

            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);

            startActivityForResult(intent, 0);

        } else {
            // Requests the permissions again right away, so the dialog keeps returning until the
            // user grants them or denies them permanently.
            Toast.makeText(this, "请授予权限后下载", Toast.LENGTH_SHORT).show();

            requestPermission();

        }
    }


    private void downLoadApk(String downLoadUrl) {

        boolean isNewTask = true;

        if (!MyApplication.beanList.isEmpty()) {


            for (Map.Entry<Integer, BaseDownloadTask> beanEntry : MyApplication.beanList.entrySet()) {
                BaseDownloadTask value = beanEntry.getValue();

                String filename = value.getFilename();

                if (filename != null && downLoadUrl.contains(filename)) {
                    isNewTask = false;
                }
            }


        }


        if (!isNewTask) {
            return;
        }


        Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show();

        DownLoadUtils.getInstance().startMulti(new DownloadListener() {


            @Override
            public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // A task enters the shared map, keyed by its id, at the pending stage; an id
                // already present is left unchanged.
                if (!MyApplication.beanList.containsKey(task.getId())) {
                    MyApplication.beanList.put(task.getId(), task);
                }


            }

            @Override
            public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                int taskId = task.getId();

                // Progress only refreshes entries that already exist and never adds a task.
                if (MyApplication.beanList.containsKey(taskId)) {
                    MyApplication.beanList.put(taskId, task);
                }


                // Each progress event queues another delayed broadcast. Messages are not merged,
                // so a burst of progress events gives one refresh per event.
                handler.sendEmptyMessageDelayed(3, 1000);

            }


            @Override
            public void completed(BaseDownloadTask task) {
                String path = task.getPath();
                String filename = task.getFilename();

                // Builds the full file path from the directory and the filename, starts the
                // installer, and only then removes the task from the map.
                installApk(path + "/" + filename);

                if (MyApplication.beanList.containsKey(task.getId())) {
                    MyApplication.beanList.remove(task.getId());
                }

                handler.sendEmptyMessageDelayed(3, 1000);

            }

            // Does the same work as completed: it installs, removes the task from the map and
            // posts a refresh.
            @Override
            public void blockComplete(BaseDownloadTask task) {
                String path = task.getPath();
                String filename = task.getFilename();
                installApk(path + "/" + filename);


                if (MyApplication.beanList.containsKey(task.getId())) {
                    MyApplication.beanList.remove(task.getId());
                }
                handler.sendEmptyMessageDelayed(3, 1000);
            }

            @Override
            public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // Calls startMulti again with this same listener and the task's URL.
                DownLoadUtils.getInstance().startMulti(this, task.getUrl());
            }

            @Override
            public void error(BaseDownloadTask task, Throwable e) {
                // The toast shows the task id and the exception text.
                Toast.makeText(FullscreenActivity.this, "任务" + task.getId() + "发生错误:" + e.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void warn(BaseDownloadTask task) {
                Log.e("feifei", "warn: url=" + task.getUrl());
            }


        }, downLoadUrl);
    }


    /**
     * Returns true when the package manager knows the package; NameNotFoundException turns into
     * false.
     */
    public boolean isAppInstalled(String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo != null;
    }


    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; the exit dialog appears only when there is no page
        // left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            showDia();
        }
    }


    private void showDia() {
        // The dialog cannot be cancelled, so only its two buttons close it, and only the positive
        // one finishes the activity.
        new AlertDialog.Builder(this).setMessage("确定退出游戏吗?").setCancelable(false).setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        }).setNegativeButton("再玩一会", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();

        // Drops all pending messages so that delayed code 3 broadcasts do not fire after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
    }


    private void installApk(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            data = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filePath));//在AndroidManifest中的android:authorities值
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(new File(filePath));
        }

        //设置intent的data和Type属性。
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        //跳转页面
        startActivity(intent);

    }

}
