/*
 * Serves popup windows, fullscreen video and file choosing for the WebView in MainActivity,
 * keeping each live object in fields on the activity. A new window gets its own WebView, stored as
 * activity.popupWebView and returned through the message transport. Fullscreen hides the main
 * WebView behind a black container, while leaving fullscreen is handed to
 * MainActivity.exitFullscreen.
 */
package app.handlers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import com.sncsk.SNCSKofficial.MainActivity
import android.net.Uri

class CustomWebChromeClient(private val activity: MainActivity) : WebChromeClient() {

    // ── onCreateWindow — hand new windows a popup WebView ──
    override fun onCreateWindow(
        view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?,
    ): Boolean {
        // A missing message, or one whose obj is not a WebViewTransport, returns false, so WebView
        // opens no new window.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false

        // Create a lightweight popup WebView that the site adopts and then navigates.
        val popup = WebView(view.context).apply {
            settings.javaScriptEnabled = true
            // The popup registers the same AndroidBlobBridge name as the main page, so blob
            // downloads started inside it still reach the activity.
            addJavascriptInterface(BlobDownloadBridge(activity), "AndroidBlobBridge")
            webViewClient = AppWebViewClient(activity, 1)
        }
        activity.popupWebView = popup
        transport.webView = popup
        // The message is sent only after transport.webView is set, which is what attaches the
        // popup; the non-null assertion holds because the cast above returns on null.
        resultMsg!!.sendToTarget()
        return true
    }

    // ── Fullscreen ───────────────────────────────────────────────────────────
    override fun onHideCustomView() = MainActivity.exitFullscreen(activity)

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one custom view is shown at a time; a second request is dismissed at once through
        // its own callback.
        if (activity.customView != null) { callback.onCustomViewHidden(); return }
        activity.customView         = view
        activity.customViewCallback = callback

        // Keep the screen on while the custom view is shown.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        activity.webView.visibility = View.GONE

        activity.customViewContainer = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val decor = activity.window.decorView.findViewById<View>(android.R.id.content) as FrameLayout
        decor.addView(activity.customViewContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    // ── File picker ──
    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ): Boolean {
        // Any earlier pending chooser is answered with null first, so the page that asked for it
        // is not left waiting.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = callback
        return try {
            val intent = params.createIntent().apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.fileChooserLauncher.launch(intent)
            true
        } catch (e: ActivityNotFoundException) {
            // Returning false tells WebView this callback will not be used, so it is dropped
            // rather than answered by a later chooser.
            activity.filePathCallback = null
            Toast.makeText(activity, "No file picker available", Toast.LENGTH_SHORT).show()
            false
        } catch (e: SecurityException) {
            activity.filePathCallback = null
            Toast.makeText(activity, "File picker blocked: ${e.message}", Toast.LENGTH_SHORT).show()
            false
        }
    }
}
