/*
 * Builds MainActivity through its full start-up and checks what onCreate leaves behind. It checks
 * that JavaScript and multiple windows are enabled, and that the app's WebViewClient, chrome
 * client and download listener are attached. It also checks that both bridges are registered under
 * the names the page script calls, and that the start site is the last URL loaded.
 */
package com.sncsk.SNCSKofficial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.handlers.AppWebViewClient;
import app.handlers.BlobDownloadBridge;
import app.handlers.CustomWebChromeClient;
import app.handlers.DownloadStartListener;
import app.handlers.VideoBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startWiresTheWebViewAndLoadsTheStartSite() {
        // setup drives create, start and resume, so onCreate has run before anything is checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().supportMultipleWindows());
        assertTrue(web.getWebViewClient() instanceof AppWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof CustomWebChromeClient);
        assertTrue(web.getDownloadListener() instanceof DownloadStartListener);
        assertTrue(web.getJavascriptInterface("AndroidBlobBridge") instanceof BlobDownloadBridge);
        assertTrue(web.getJavascriptInterface("AndroidVideoBridge") instanceof VideoBridge);
        assertEquals("https://start.site.example/", web.getLastLoadedUrl());
    }
}
