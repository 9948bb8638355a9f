/*
 * Starts a download for each URL the WebView hands over and picks a route by scheme. Data URLs are
 * passed whole to the activity. Blob URLs are read inside the page by injected script that reports
 * to AndroidBlobBridge. Any other URL is queued with the system DownloadManager into the public
 * Downloads folder.
 */
package app.handlers

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.widget.Toast
import com.sncsk.SNCSKofficial.MainActivity

class DownloadStartListener(private val activity: MainActivity) : DownloadListener {

    override fun onDownloadStart(
        url: String, userAgent: String?, contentDisposition: String?,
        mimetype: String?, contentLength: Long,
    ) {
        when {
            // Data URLs carry their content inline, so no network request is made here.
            url.startsWith("data:") -> activity.downloadDataUrl(url)
            // The script tries fetch first and falls back to XMLHttpRequest, which accepts status
            // 0 or 200. It then sends onBlobStart, followed by base64 chunks from readAsDataURL
            // with everything before the comma stripped, and then onBlobEnd, all tagged with one
            // random id. On failure it sends onBlobError instead.
            url.startsWith("blob:") -> {
                // The URL is escaped so it cannot end the quoted JS string literal.
                // Slices of 510 KiB, a multiple of 3 bytes, keep base64 padding to the last chunk.
                val js = """(function(blobUrl, suggestedName){
                var id = Date.now().toString(36) + Math.random().toString(36).slice(2);
                function fail(msg){
                    try { AndroidBlobBridge.onBlobError(id, msg || 'unknown error'); } catch(e){}
                }
                function read(b){
                    try {
                        if(!b || b.size === 0){ fail('empty file'); return; }
                        var mime = b.type || 'application/octet-stream';
                        var CHUNK = 510 * 1024;
                        AndroidBlobBridge.onBlobStart(id, mime, b.size, suggestedName || '');
                        var reader = new FileReader();
                        var offset = 0;
                        function next(){
                            if(offset >= b.size){ AndroidBlobBridge.onBlobEnd(id); return; }
                            var slice = b.slice(offset, offset + CHUNK);
                            reader.onload = function(e){
                                var s = e.target.result.split(',');
                                AndroidBlobBridge.onBlobChunk(id, s.length > 1 ? s[1] : '');
                                offset += CHUNK;
                                next();
                            };
                            reader.onerror = function(){ fail('read error'); };
                            reader.readAsDataURL(slice);
                        }
                        next();
                    } catch(e){ fail(String(e)); }
                }
                fetch(blobUrl).then(function(r){ return r.blob(); })
                    .then(read)
                    .catch(function(){
                        try {
                            var xhr = new XMLHttpRequest();
                            xhr.open('GET', blobUrl, true);
                            xhr.responseType = 'arraybuffer';
                            xhr.onload = function(){
                                if(xhr.status === 0 || xhr.status === 200){
                                    read(new Blob([xhr.response]));
                                } else { fail('HTTP ' + xhr.status); }
                            };
                            xhr.onerror = function(){ fail('network error'); };
                            xhr.send();
                        } catch(e){ fail(String(e)); }
                    });
            })('%s', '%s');""".format(url.replace("\\", "\\\\").replace("'", "\\'"), "")
                // For example, a 1,200,000-byte blob is read at offsets 0, 522240 and 1044480.
                // That gives two full slices and a last one of 155520 bytes, after which offset
                // passes the size and onBlobEnd fires.
                activity.webView.evaluateJavascript(js, null)
                // The toast only reports that the script was started; the file itself arrives
                // later through the bridge.
                Toast.makeText(activity, "Preparing download…", Toast.LENGTH_SHORT).show()
            }
            else -> try {
                // A URL that DownloadManager.Request rejects, such as one with a non-HTTP scheme,
                // throws here and lands in the catch below.
                val request = DownloadManager.Request(Uri.parse(url))
                mimetype?.let(request::setMimeType)

                // DownloadManager fetches outside the WebView, so the page's cookies and user
                // agent are copied onto the request; getCookie gives null when no cookies are
                // stored.
                val cookies = CookieManager.getInstance().getCookie(url)
                cookies?.let { request.addRequestHeader("cookie", it) }
                userAgent?.let { request.addRequestHeader("User-Agent", it) }

                // The notification stays visible while the download runs and after it completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    MainActivity.guessFileName(url, contentDisposition, mimetype),
                )

                val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(activity, "Download started", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(activity, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
