/*
 * Tests the page-facing UI that MainActivity's handlers provide: the drawer and its entries, the
 * file chooser, fullscreen video, keeping the screen on while media plays, and popup windows. Each
 * test builds a fresh activity. The WebChromeClient that onCreate installed is called directly,
 * the way the WebView would call it. Page events are driven through PageScript, which runs the
 * injected script against the registered bridges.
 */
package com.sncsk.SNCSKofficial;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.GravityCompat;

import app.handlers.AppWebViewClient;
import app.handlers.BlobDownloadBridge;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageUiTest {
    private MainActivity activity;
    private ShadowWebView web;
    private WebChromeClient chrome;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.webView);
        chrome = web.getWebChromeClient();
    }

    /**
     * Clicks, then advances the main looper one second so the drawer animation runs. computeScroll
     * lets the drawer settle, and a final idle flushes what that posted.
     */
    private boolean drawerOpenAfterClick(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.drawerLayout.computeScroll();
        shadowOf(getMainLooper()).idle();
        return activity.drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    private boolean screenKeptOn() {
        // Reads FLAG_KEEP_SCREEN_ON from the window's current flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void menuOpensTheDrawerAndEachEntryLoadsItsSite() {
        // Map.of gives no fixed order, but each entry is checked on its own because every round
        // starts from about:blank.
        Map<Integer, String> sites = Map.of(R.id.menuSite, "https://site.example/",
                R.id.menuTools, "https://tools.site.example", R.id.menuNews, "https://news-blog.example",
                R.id.menuHealth, "https://health-blog.example/", R.id.menuLearn, "https://learn.site.example/",
                R.id.menuStart, "https://start.site.example/");
        for (Map.Entry<Integer, String> site : sites.entrySet()) {
            // Loading about:blank first means the URL check can only pass if the entry itself
            // loaded its site.
            activity.webView.loadUrl("about:blank");
            assertTrue(drawerOpenAfterClick(R.id.menuButton));
            // Choosing an entry must also close the drawer.
            assertFalse(drawerOpenAfterClick(site.getKey()));
            assertEquals(site.getValue(), web.getLastLoadedUrl());
        }
    }

    /**
     * Allows several files of any type; createIntent is the picker intent the chooser can start.
     */
    private static final class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /**
     * Records every value the page would receive, nulls included.
     */
    private static final class Answers implements ValueCallback<Uri[]> {
        final List<Uri[]> values = new ArrayList<>();
        @Override public void onReceiveValue(Uri[] value) { values.add(value); }
    }

    @Test
    public void pickedFilesAreCopiedAndHandedBackThroughTheFileProvider() throws Exception {
        Uri photo = Uri.parse("content://picker.example/media/17");
        Uri doc = Uri.parse("content://picker.example/doc/42");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        RoboCursor names = new RoboCursor();
        names.setColumnNames(List.of("_display_name"));
        // Only the photo has a display name. "my photo (1).jpg" comes back as my_photo__1_.jpg,
        // with each space and bracket turned into '_', and the document, having no name, falls
        // back to picked_file.dat.
        names.setResults(new Object[][] {{"my photo (1).jpg"}});
        resolver.setCursor(photo, names);
        resolver.registerInputStream(photo, new ByteArrayInputStream(new byte[] {9, 8, 7}));
        resolver.registerInputStream(doc, new ByteArrayInputStream("doc".getBytes(StandardCharsets.UTF_8)));

        Answers older = new Answers();
        Answers answers = new Answers();
        assertTrue(chrome.onShowFileChooser(activity.webView, older, new Params()));
        // Opening a second chooser answers the pending one with null.
        assertTrue(chrome.onShowFileChooser(activity.webView, answers, new Params()));
        assertEquals(1, older.values.size());
        assertNull(older.values.get(0));

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        result.setClipData(new ClipData("picked", new String[] {"*/*"}, new ClipData.Item(photo)));
        result.getClipData().addItem(new ClipData.Item(doc));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        // The same result is delivered twice, yet the page gets exactly one answer, so the
        // callback is answered once and then dropped.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);

        assertEquals(1, answers.values.size());
        Uri[] uris = answers.values.get(0);
        // Copies are served through the app's FileProvider under
        // picked/<digits>-<position>/<name>, where position is the item's index in the ClipData.
        assertTrue(uris[0].toString().matches("content://com\\.sncsk\\.SNCSKofficial\\.fileprovider/picked/\\d+-0/my_photo__1_\\.jpg"));
        assertTrue(uris[1].toString().matches("content://com\\.sncsk\\.SNCSKofficial\\.fileprovider/picked/\\d+-1/picked_file\\.dat"));
        // The provider path is relative to the cache directory, where the three copied bytes live.
        assertEquals(3, Files.readAllBytes(new File(activity.getCacheDir(), uris[0].getPath()).toPath()).length);
        assertEquals("doc", Files.readString(new File(activity.getCacheDir(), uris[1].getPath()).toPath()));

        chrome.onShowFileChooser(activity.webView, answers, new Params());
        // A cancelled picker answers the page with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.values.get(1));
    }

    @Test
    public void withoutAFilePickerTheChooserIsRefused() {
        // With activity checks on, starting an intent that nothing handles fails. The chooser then
        // returns false, shows a toast and holds no callback.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(activity.webView, new Answers(), new Params()));
        assertEquals("No file picker available", ShadowToast.getTextOfLatestToast());
        assertNull(activity.filePathCallback);
    }

    @Test
    public void fullscreenVideoCoversTheContentUntilHidden() {
        List<String> told = new ArrayList<>();
        View video = new View(activity);
        // The video goes into a container over the content view, the WebView is hidden and the
        // screen is kept on.
        chrome.onShowCustomView(video, () -> told.add("first"));
        FrameLayout container = activity.customViewContainer;
        assertSame(activity.findViewById(android.R.id.content), container.getParent());
        assertSame(container, video.getParent());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertTrue(screenKeptOn());

        // While one video is fullscreen, a second show is turned down at once: its callback fires
        // right away and the first view stays.
        chrome.onShowCustomView(new View(activity), () -> told.add("second"));
        assertEquals(List.of("second"), told);
        assertSame(video, activity.customView);

        // Hiding tells the first callback, removes the container and undoes both the hidden
        // WebView and the keep-screen-on flag.
        chrome.onHideCustomView();
        assertEquals(List.of("second", "first"), told);
        assertNull(container.getParent());
        assertNull(activity.customView);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertFalse(screenKeptOn());
    }

    @Test
    public void playingVideoKeepsTheScreenOn() {
        PageScript page = new PageScript(activity);
        // play and pause events from the page reach the video bridge, which sets and clears the
        // flag.
        page.run("media('play')");
        assertTrue(screenKeptOn());
        page.run("media('pause')");
        assertFalse(screenKeptOn());

        chrome.onShowCustomView(new View(activity), () -> { });
        // While a fullscreen view is shown, a pause leaves the screen on.
        page.run("media('pause')");
        assertTrue(screenKeptOn());
    }

    @Test
    public void popupWindowsOpenInTheAppWebView() {
        // The transport carries the popup WebView back in the message sent to the main looper.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(getMainLooper()), 0, transport);
        // The arguments say the window is not a dialog and was opened by a user gesture; true
        // means a window is being provided.
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, message));
        WebView popup = activity.popupWebView;
        assertSame(popup, transport.getWebView());
        assertTrue(popup.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(popup).getJavascriptInterface("AndroidBlobBridge") instanceof BlobDownloadBridge);
        // The popup gets JavaScript, the blob bridge and a client of its own, so downloads work
        // inside it.
        assertTrue(shadowOf(popup).getWebViewClient() instanceof AppWebViewClient);

        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://site.example/login"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The popup's client takes over the navigation and loads it in the main WebView. The main
        // client returns false, so the WebView loads the page itself.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request));
        assertEquals("https://site.example/login", web.getLastLoadedUrl());
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request));
    }
}
