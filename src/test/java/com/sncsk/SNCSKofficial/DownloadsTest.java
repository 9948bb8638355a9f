/*
 * Drives MainActivity's download paths through the listener and bridge its WebView holds. These
 * paths cover http downloads queued with DownloadManager, data: URLs decoded and saved, blob
 * downloads built from base64 chunks, anchors clicked in the injected page script, and the
 * pre-Android-10 file write. The content resolver is given output streams for the first four
 * MediaStore rows, so saved bytes can be read back by insert order. Toast text stands in for what
 * the user is told.
 */
package com.sncsk.SNCSKofficial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import app.handlers.BlobDownloadBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private MainActivity activity;
    private ShadowWebView web;
    private DownloadListener listener;
    private BlobDownloadBridge bridge;
    private ShadowContentResolver resolver;
    /**
     * Four rows is more than any test saves; rows[i] receives row id i + 1.
     */
    private final ByteArrayOutputStream[] rows = new ByteArrayOutputStream[4];

    @Before
    public void start() {
        // setup runs the full start-up, so onCreate has attached the listener and bridge read
        // below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.webView);
        listener = web.getDownloadListener();
        bridge = (BlobDownloadBridge) web.getJavascriptInterface("AndroidBlobBridge");
        resolver = shadowOf(activity.getContentResolver());
        // The rows that saveDownload inserts into MediaStore.Downloads are numbered from 1.
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ByteArrayOutputStream();
            // The stream has to be registered before any insert so saveDownload can open it when
            // it writes.
            resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, i + 1), rows[i]);
        }
    }

    /**
     * The index is the 0-based insert order, matching rows[index].
     */
    private ContentValues savedRow(int index) {
        return resolver.getInsertStatements().get(index).getContentValues();
    }

    private String saved(int index) {
        return rows[index].toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void httpDownloadIsEnqueuedWithCookiesAndUserAgent() {
        // The cookie is set for the download's host, so the request is expected to carry it as a
        // "cookie" header.
        CookieManager.getInstance().setCookie("https://files.site.example/", "session=42");
        listener.onDownloadStart("https://files.site.example/get?id=7", "TestAgent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "session=42")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        // The file name comes from Content-Disposition (report.pdf), not from the URL path "get".
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));

        // An ftp URL is neither http(s), data: nor blob:. It gives a failure toast and adds no
        // second request.
        listener.onDownloadStart("ftp://files.site.example/a.zip", null, null, null, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "));
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void dataUrlsAreDecodedAndSavedOnePerRow() {
        listener.onDownloadStart("data:text/plain;base64,SGVsbG8=", null, null, "text/plain", 5);
        // No type and no base64 flag, so percent-decoding is used: %20 becomes a space, '+' stays
        // '+', and %FF becomes byte 0xFF.
        listener.onDownloadStart("data:,a%20b+c%FF", null, null, null, 0);
        assertEquals("Hello", saved(0));
        assertEquals("text/plain", savedRow(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(savedRow(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("APP_\\d+\\.txt"));
        assertEquals("a b+c\u00ff", saved(1));
        assertEquals("application/octet-stream", savedRow(1).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, savedRow(1).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(ShadowToast.showedToast("Saved to Downloads: " + savedRow(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));

        // Truncated base64 fails to decode, so it never reaches saveDownload, and the insert count
        // stays at two.
        listener.onDownloadStart("data:text/plain;base64,SGVsb", null, null, null, 0);
        assertEquals("Download failed: invalid data", ShadowToast.getTextOfLatestToast());
        assertEquals(2, resolver.getInsertStatements().size());
    }

    @Test
    public void blobDownloadIsAssembledFromChunksAndSaved() {
        // A blob URL is handed to the page script with an empty suggested name, and the user sees
        // a "Preparing download…" toast.
        listener.onDownloadStart("blob:https://site.example/1f2e", null, null, null, 0);
        assertTrue(web.getLastEvaluatedJavascript().contains("('blob:https://site.example/1f2e', '')"));
        assertEquals("Preparing download…", ShadowToast.getTextOfLatestToast());

        // The suggested name "albums/ photo.png " is saved as "photo.png", which drops both the
        // folder part and the surrounding spaces.
        bridge.onBlobStart("a", "image/png", 5, "albums/ photo.png ");
        // The chunks are joined before decoding: "SGVs" + "bG8=" = "SGVsbG8=", which decodes to
        // "Hello".
        bridge.onBlobChunk("a", "SGVs");
        bridge.onBlobChunk("a", "bG8=");
        bridge.onBlobEnd("a");
        // A repeated end and a late chunk for a finished id are ignored, which is why only two
        // rows exist at the end.
        bridge.onBlobEnd("a");
        bridge.onBlobChunk("a", "late");
        assertEquals("Hello", saved(0));
        assertEquals("photo.png", savedRow(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", savedRow(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));

        // A blank suggested name gives APP_<digits> with no extension, even though the type is
        // PDF.
        bridge.onBlobStart("b", "application/pdf", 3, "  ");
        bridge.onBlobChunk("b", "AQID");
        bridge.onBlobEnd("b");
        // "AQID" is the base64 for the bytes 1, 2, 3.
        assertArrayEquals(new byte[] {1, 2, 3}, rows[1].toByteArray());
        assertTrue(savedRow(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("APP_\\d+"));
        assertEquals(2, resolver.getInsertStatements().size());
        // Finished downloads are removed from the map.
        assertTrue(activity.pendingDownloads.isEmpty());
    }

    @Test
    public void blobsLargerThanOneSliceArriveWhole() {
        PageScript page = new PageScript(activity);
        String url = "blob:https://site.example/big";
        // The same blob goes in once through the download listener and once through the anchor
        // path, and each run feeds the script last evaluated on the WebView.
        for (Runnable start : new Runnable[] {() -> listener.onDownloadStart(url, null, null, null, 0),
                () -> bridge.onAnchorDownload(url, "big.bin")}) {
            start.run();
            // The page's fetch, Blob and FileReader, over 600 KiB, reading the slices the script asks for.
            page.run("var bytes = new java.lang.String('0123456789abcdefghij').repeat(30720).getBytes();\n"
                    + "var blob = { size: bytes.length, slice: function(a, b){ return java.util.Arrays.copyOfRange(bytes, a, Math.min(b, bytes.length)); } };\n"
                    + "function fetch(){ return { then: function(){ return { then: function(read){ read(blob); return { catch: function(){} }; } }; } }; }\n"
                    + "function FileReader(){}\n"
                    + "FileReader.prototype.readAsDataURL = function(slice){\n"
                    + "  this.onload({ target: { result: 'data:;base64,' + java.util.Base64.getEncoder().encodeToString(slice) } }); };\n"
                    + web.getLastEvaluatedJavascript());
        }
        // 20 characters × 30720 = 614,400 bytes. An exact match in both rows means the slices were
        // joined in order, with none lost or repeated.
        byte[] bytes = "0123456789abcdefghij".repeat(30720).getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(bytes, rows[0].toByteArray());
        assertArrayEquals(bytes, rows[1].toByteArray());
    }

    @Test
    public void blobErrorsDropTheDownload() {
        bridge.onBlobStart("c", "text/plain", 4, "c.txt");
        // An error shows the page's message and drops the entry, so the chunk and end that follow
        // for "c" save nothing.
        bridge.onBlobError("c", "read error");
        assertEquals("Download failed: read error", ShadowToast.getTextOfLatestToast());
        bridge.onBlobChunk("c", "SGVs");
        bridge.onBlobEnd("c");

        bridge.onBlobStart("d", "text/plain", 4, "d.txt");
        // Bad base64 is only found at end time, when the joined text is decoded.
        bridge.onBlobChunk("d", "SGVsb");
        bridge.onBlobEnd("d");
        assertEquals("Download failed: invalid data", ShadowToast.getTextOfLatestToast());
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test
    public void pageAnchorsWithBlobOrDataHrefsDownloadThroughTheBridge() {
        PageScript page = new PageScript(activity);
        // true means the script called preventDefault, so the WebView would not navigate.
        assertEquals(true, page.run("click('blob:https://site.example/9', 'notes.txt')"));
        // The bridge passes the href and name into the evaluated script as JSON-quoted strings.
        assertTrue(web.getLastEvaluatedJavascript().contains(JSONObject.quote("blob:https://site.example/9") + ", " + JSONObject.quote("notes.txt")));
        assertEquals("Preparing download…", ShadowToast.getTextOfLatestToast());

        // A data: anchor is saved at once. "SGk=" decodes to "Hi" in row 0, since the blob click
        // before it saved nothing.
        assertEquals(true, page.run("click('data:text/plain;base64,SGk=', 'hi.txt')"));
        assertEquals("Hi", saved(0));

        assertEquals(false, page.run("click('https://site.example/file.zip', 'file.zip')"));
        // A null download attribute makes closest() find no anchor, so the click passes through.
        assertEquals(false, page.run("click('blob:https://site.example/9', null)"));
        assertEquals(1, resolver.getInsertStatements().size());
    }

    @Test
    public void beforeAndroid10SavingAsksForStoragePermissionAndWritesTheDownloadsFolder() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 28 sends saveDownload down the file path. The finally block restores
        // it, since the static field would otherwise leak into other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // Without permission this call only asks for it.
            activity.saveDownload("old.txt", "text/plain", "Hi".getBytes(StandardCharsets.UTF_8));
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            // Answering with a denial leads to the "Storage permission is needed" toast.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            assertEquals("Storage permission is needed to save files", ShadowToast.getTextOfLatestToast());

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.saveDownload("old.txt", "text/plain", "Hi".getBytes(StandardCharsets.UTF_8));
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "old.txt");
            assertEquals("Hi", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // The file path makes no MediaStore insert.
            assertTrue(resolver.getInsertStatements().isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
