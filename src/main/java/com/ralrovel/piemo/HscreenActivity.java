/*
 * Shows a single WebView that loads the URL stored under the manifest meta-data key
 * "TEST_APP_URL", using the same WebView settings as FullscreenActivity. It has no URL
 * interception, so every link loads inside the view. If the key yields no value, a toast asks the
 * user to check the configured link and nothing is loaded. The WebView is destroyed in onDestroy.
 */
package com.ralrovel.piemo;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class HscreenActivity extends FragmentActivity  {


    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_p);

        initView();


    }

    private void initView() {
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

        // An empty WebViewClient keeps navigation inside this WebView instead of handing links to
        // an external browser.
        webView.setWebViewClient(new WebViewClient() {


        });

        String testAppUrl = getMetaDataByName("TEST_APP_URL");

        // isEmpty covers both null, when the key is absent, and "", when the lookup threw.
        if (TextUtils.isEmpty(testAppUrl)) {

            Toast.makeText(HscreenActivity.this, "请检查配置的链接是否为空", Toast.LENGTH_SHORT).show();
            return;
        }

        webView.loadUrl(testAppUrl);
    }


    /**
     * Returns the value through String.valueOf, so a numeric meta-data value comes back as its
     * text. It returns null when the key is absent and "" when any exception is thrown, including
     * the case where the application has no meta-data bundle and info.metaData is null.
     */
    public String getMetaDataByName(String key) {//获取MetaData值
        String metaData = "";
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData.containsKey(key))
                metaData = String.valueOf(info.metaData.get(key));
            else
                metaData = null;
        } catch (Exception ex) {
        }
        return metaData;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

}
