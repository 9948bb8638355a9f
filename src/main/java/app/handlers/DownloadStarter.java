/*
 * Runnable with two unrelated modes, fixed by which constructor built it. Mode 0 starts a WebView
 * download. For blob: URLs, injected script reads the blob in the page and streams base64 chunks
 * back through AndroidBlobBridge (onBlobStart, onBlobChunk, onBlobEnd, onBlobError). data: URLs go
 * to downloadDataUrl. Mode 1 sets the executor on DefaultEmojiCompatConfig.create's config, adds
 * an EmojiInitCallback and calls EmojiCompat.init. The fields are typed Object and cast according to
 * the mode, so each constructor must be given the types its branch expects.
 */
package app.handlers;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import com.sncsk.SNCSKofficial.MainActivity;

import java.util.concurrent.ThreadPoolExecutor;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class DownloadStarter implements Runnable {
    @Override
    public void run() {
        if (mode == 0) {
            final String url = (String) primary;
            Intrinsics.checkNotNullParameter(url, "<this>");
            MainActivity ctx = (MainActivity) context;
            // The prefix checks are case-sensitive. A URL that is neither blob: nor data: is
            // silently ignored.
            if (url.startsWith("blob:")) {
                WebView wv = ctx.webView;
                if (wv == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                String hint = (String) secondary;
                // The arguments are passed as quoted JavaScript string literals.
                String js = String.format(
                        "(function(blobUrl, suggestedName){\n"
                                + "                var id = Date.now().toString(36) + Math.random().toString(36).slice(2);\n"
                                + "                function fail(msg){\n"
                                + "                    try { AndroidBlobBridge.onBlobError(id, msg || 'unknown error'); } catch(e){}\n"
                                + "                }\n"
                                + "                function read(b){\n"
                                + "                    try {\n"
                                + "                        if(!b || b.size === 0){ fail('empty file'); return; }\n"
                                + "                        var mime = b.type || 'application/octet-stream';\n"
                                + "                        var CHUNK = 510 * 1024;\n"
                                + "                        AndroidBlobBridge.onBlobStart(id, mime, b.size, suggestedName || '');\n"
                                + "                        var reader = new FileReader();\n"
                                + "                        var offset = 0;\n"
                                + "                        function next(){\n"
                                + "                            if(offset >= b.size){ AndroidBlobBridge.onBlobEnd(id); return; }\n"
                                + "                            var slice = b.slice(offset, offset + CHUNK);\n"
                                + "                            reader.onload = function(e){\n"
                                + "                                var s = e.target.result.split(',');\n"
                                + "                                AndroidBlobBridge.onBlobChunk(id, s.length > 1 ? s[1] : '');\n"
                                + "                                offset += CHUNK;\n"
                                + "                                next();\n"
                                + "                            };\n"
                                + "                            reader.onerror = function(){ fail('read error'); };\n"
                                + "                            reader.readAsDataURL(slice);\n"
                                + "                        }\n"
                                + "                        next();\n"
                                + "                    } catch(e){ fail(String(e)); }\n"
                                + "                }\n"
                                + "                fetch(blobUrl).then(function(r){ return r.blob(); })\n"
                                + "                    .then(read)\n"
                                + "                    .catch(function(){\n"
                                + "                        try {\n"
                                + "                            var xhr = new XMLHttpRequest();\n"
                                + "                            xhr.open('GET', blobUrl, true);\n"
                                + "                            xhr.responseType = 'arraybuffer';\n"
                                + "                            xhr.onload = function(){\n"
                                + "                                if(xhr.status === 0 || xhr.status === 200){\n"
                                + "                                    read(new Blob([xhr.response]));\n"
                                + "                                } else { fail('HTTP ' + xhr.status); }\n"
                                + "                            };\n"
                                + "                            xhr.onerror = function(){ fail('network error'); };\n"
                                + "                            xhr.send();\n"
                                + "                        } catch(e){ fail(String(e)); }\n"
                                + "                    });\n"
                                + "            })(%s, %s);",
                        JSONObject.quote(url), JSONObject.quote(hint));
                // The script builds an id from Date.now and a random value in base 36. It reports
                // onBlobStart with the MIME type (defaulting to application/octet-stream), size
                // and name. It then reads 510 KiB slices with readAsDataURL, keeps only the text
                // after the first comma, and sends that text as a chunk, calling onBlobEnd once
                // the offset reaches the size. An empty blob fails with 'empty file'. If fetch
                // rejects, an XHR fallback accepts status 0 or 200, and every other failure goes
                // to onBlobError. The evaluation result is ignored, so progress arrives only
                // through the bridge.
                // A slice is a multiple of 3 bytes, so only the last chunk ends in base64 padding
                // and the joined chunks decode as one text in BlobDownloadBridge.onBlobEnd.
                wv.evaluateJavascript(js, null);
                // The toast appears straight away, before any data has been read.
                Toast.makeText(ctx, "Preparing download…", Toast.LENGTH_SHORT).show();
            } else if (url.startsWith("data:")) {
                ctx.downloadDataUrl(url);
            }
        } else {
            Context loaderContext = (Context) primary;
            EmojiCompat.MetadataRepoLoaderCallback result = (EmojiCompat.MetadataRepoLoaderCallback) secondary;
            ThreadPoolExecutor executor = (ThreadPoolExecutor) context;
            try {
                FontRequestEmojiCompatConfig config = DefaultEmojiCompatConfig.create(loaderContext);
                // A missing config is thrown here so that the catch below reports it through
                // result.
                if (config == null)
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                // setLoadingExecutor stores the executor under the config's own lock.
                config.setLoadingExecutor(executor);
                config.registerInitCallback(new EmojiInitCallback(result, executor));
                EmojiCompat.init(config);
            } catch (Throwable t) {
                // Any failure, including a missing provider, is reported through result.onFailed. The
                // executor is then shut down.
                result.onFailed(t);
                executor.shutdown();
            }
        }
    }

    /**
     * 0 for the download constructor and 1 for the emoji config constructor. No other value is ever
     * set.
     */
    public final int mode;

    public final Object primary;

    public final Object secondary;

    public final Object context;

    public DownloadStarter(final Context context, final EmojiCompat.MetadataRepoLoaderCallback callback, final ThreadPoolExecutor executor) {
        this.mode = 1;
        this.primary = context;
        this.secondary = callback;
        this.context = executor;
    }

    public DownloadStarter(final String url, final MainActivity activity, final String suggestedName) {
        this.mode = 0;
        this.primary = url;
        this.context = activity;
        this.secondary = suggestedName;
    }
}
