/*
 * Checks the first screen: the launch intent that the manifest gives must target
 * FullscreenActivity. That activity loads the portal address into its WebView and shows the list
 * button and a loading bar.
 */
package com.ralrovel.piemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher that the manifest names opens the portal. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensPortal() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralrovel.piemo");
        FullscreenActivity activity = (FullscreenActivity) Robolectric.buildActivity(
                FullscreenActivity.class, launch).setup().get();
        assertEquals(FullscreenActivity.class.getName(), launch.getComponent().getClassName());

        WebView web = activity.findViewById(R.id.web_xiaomi);
        assertEquals("https://portal.example/regcid?cid=239c49", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_cunt).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pro_load).getVisibility());
        // onPageStarted hides the loading bar, so the bar shows only until the first page starts
        // to load.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://portal.example/", null);
        assertEquals(View.GONE, activity.findViewById(R.id.pro_load).getVisibility());
    }
}
