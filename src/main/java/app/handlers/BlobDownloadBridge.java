/*
 * JavaScript interface whose methods the injected page script calls. It assembles blob downloads
 * in activity.pendingDownloads, keyed by the id the script generates. onBlobStart registers an
 * empty PendingBlob, onBlobChunk appends base64 text, onBlobEnd removes and decodes the entry, and
 * onBlobError discards it. WebView calls these methods off the UI thread, so all UI work is posted
 * with runOnUiThread.
 */
package app.handlers;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import app.downloads.PendingBlob;

import kotlin.jvm.internal.Intrinsics;

import com.sncsk.SNCSKofficial.MainActivity;

public final class BlobDownloadBridge {

    public final MainActivity activity;

    public BlobDownloadBridge(final MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void onAnchorDownload(final String url, final String suggestedName) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(suggestedName, "suggestedName");
        activity.runOnUiThread(new DownloadStarter(url, activity, suggestedName));
    }

    @JavascriptInterface
    public final void onBlobChunk(final String id, final String base64Chunk) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(base64Chunk, "base64Chunk");
        // A chunk for an unknown or already finished id is silently dropped.
        final PendingBlob download = this.activity.pendingDownloads.get(id);
        if (download != null) {
            download.chunks.append(base64Chunk);
        }
    }

    @JavascriptInterface
    public final void onBlobEnd(final String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        // The entry is removed before decoding, so a repeated onBlobEnd for the same id does
        // nothing.
        final PendingBlob download = activity.pendingDownloads.remove(id);
        if (download == null) {
            return;
        }
        byte[] bytes;
        try {
            // Decoding happens on the bridge thread. Malformed text throws
            // IllegalArgumentException, which is reported through the UiActionRunnable code 0
            // toast.
            bytes = Base64.decode(download.chunks.toString(), Base64.DEFAULT);
        }
        catch (final IllegalArgumentException ex) {
            activity.runOnUiThread(new UiActionRunnable(activity, 0));
            return;
        }
        activity.runOnUiThread(new BlobSaveTask(download.suggestedName, activity, download.mime, bytes));
    }

    @JavascriptInterface
    public final void onBlobError(final String id, final String message) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(message, "message");
        activity.pendingDownloads.remove(id);
        // The entry is dropped first, so chunks that arrive after an error are ignored.
        activity.runOnUiThread(new BlobErrorToast(activity, 1, message));
    }

    @JavascriptInterface
    public final void onBlobStart(final String id, final String mime, final long size, final String suggestedName) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(mime, "mime");
        Intrinsics.checkNotNullParameter(suggestedName, "suggestedName");
        // An existing entry with the same id is replaced and its chunks are lost. The reported
        // size is not stored.
        this.activity.pendingDownloads.put(id, new PendingBlob(mime, new StringBuilder(), suggestedName));
    }
}
