package app.handlers

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sncsk.SNCSKofficial.MainActivity

// Mode 0 serves the app's WebView; mode 1 a popup from onCreateWindow, which is never shown.
class AppWebViewClient(private val activity: MainActivity, private val mode: Int) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String?) {
        if (mode == 0) view.evaluateJavascript(PAGE_SCRIPT, null)
    }

    // The popup's navigation opens in the app's WebView instead.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (mode == 0) return false
        activity.webView.loadUrl(request.url.toString())
        return true
    }

    companion object {
        // A click on <a download> with a blob: or data: href goes to AndroidBlobBridge instead of
        // navigating; media play and pause events reach AndroidVideoBridge.
        const val PAGE_SCRIPT = """(function(){
            if (window.__appHooks) return;
            window.__appHooks = true;
            document.addEventListener('click', function(e){
                var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;
                if (!a || !/^(blob|data):/.test(a.href)) return;
                e.preventDefault();
                AndroidBlobBridge.onAnchorDownload(a.href, a.getAttribute('download') || '');
            }, true);
            document.addEventListener('play', function(){ AndroidVideoBridge.onVideoPlay(); }, true);
            document.addEventListener('pause', function(){ AndroidVideoBridge.onVideoPause(); }, true);
        })();"""
    }
}
