/*
 * Robolectric tests of the web screens and their public helpers. They check that the WebViewClient
 * turns payment schemes into a notice, and that back walks the WebView history before it asks to
 * quit. They also cover how HscreenActivity takes its address from manifest meta-data, and
 * isAppInstalled.
 */
package com.ralrovel.piemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Payment links, the back key and its exit dialog, the second web screen and the public calls. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    /**
     * The address that the TEST_APP_URL meta-data holds in tests; StartTest expects the same one.
     */
    private static final String PORTAL = "https://portal.example/regcid?cid=239c49";

    @Test
    public void paymentLinksShowNoticeInsteadOfLoading() {
        FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
        WebView web = activity.findViewById(R.id.web_xiaomi);
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (String link : new String[]{"weixin://wap/pay?prepayid=1", "alipays://platformapi/startapp?x=1"}) {
            // Reset for each link, so each toast check sees only that link's toast.
            ShadowToast.reset();
            // true means the WebView is told not to load the link itself.
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("本客户端仅供挂机使用", ShadowToast.getTextOfLatestToast());
        }
        // An ordinary https link returns false, so it loads inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://portal.example/page"));
    }

    @Test
    public void backKeyGoesBackThenAsksBeforeExit() {
        FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
        WebView web = activity.findViewById(R.id.web_xiaomi);
        shadowOf(web).pushEntryToHistory(PORTAL);
        shadowOf(web).pushEntryToHistory("https://portal.example/second");
        // With a step left in history, back calls goBack and shows no dialog; the next back, with
        // nothing left to go back to, asks before quitting.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出游戏吗?", shadowOf(dialog).getMessage());
        // The negative button keeps the activity open, and the positive one finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondScreenLoadsMetaDataAddress() {
        HscreenActivity activity = Robolectric.setupActivity(HscreenActivity.class);
        assertEquals(PORTAL, shadowOf((WebView) activity.findViewById(R.id.web_xiaomi)).getLastLoadedUrl());
        assertEquals(PORTAL, activity.getMetaDataByName("TEST_APP_URL"));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.ralrovel.piemo").applicationInfo.metaData.remove("TEST_APP_URL");
        Robolectric.setupActivity(HscreenActivity.class);
        assertEquals("请检查配置的链接是否为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void isAppInstalledAsksPackageManager() {
        FullscreenActivity activity = Robolectric.setupActivity(FullscreenActivity.class);
        // The app's own package is known to the package manager; an unknown name gives false.
        assertTrue(activity.isAppInstalled("com.ralrovel.piemo"));
        assertFalse(activity.isAppInstalled("com.example.absent"));
    }
}
