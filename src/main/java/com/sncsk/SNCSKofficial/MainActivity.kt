/*
 * Hosts one WebView that starts on a fixed site, with a side drawer of entries, and saves files
 * the page hands over. onCreate wires the WebView to the app's client classes and two JavaScript
 * bridges. Those handlers work through this activity's public state: pendingDownloads for blob
 * downloads in progress, the custom-view fields for fullscreen video, and filePathCallback for a
 * pending file chooser. downloadDataUrl turns a data: URL into bytes for saveDownload.
 * saveDownload writes through MediaStore on Android 10 and later, and before that writes straight
 * to the public Downloads folder once storage permission is granted.
 */
package com.sncsk.SNCSKofficial

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.downloads.PendingBlob
import app.handlers.AppWebViewClient
import app.handlers.BlobDownloadBridge
import app.handlers.CustomWebChromeClient
import app.handlers.DownloadStartListener
import app.handlers.FileChooserResultHandler
import app.handlers.MenuClickListener
import app.handlers.UiActionRunnable
import app.handlers.VideoBridge
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class MainActivity : AppCompatActivity() {

    // Blob downloads being assembled by BlobDownloadBridge, by the id its page script makes.
    @JvmField val pendingDownloads = ConcurrentHashMap<String, PendingBlob>()

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException. Popup
     * clients and exitFullscreen also rely on it.
     */
    lateinit var webView: WebView
    lateinit var drawerLayout: DrawerLayout
    /**
     * Holds the WebView made for onCreateWindow; the tests read it after a popup is created.
     */
    @JvmField var popupWebView: WebView? = null

    // Fullscreen video, shown by CustomWebChromeClient and undone by exitFullscreen.
    @JvmField var customView: View? = null
    /**
     * Told through onCustomViewHidden when fullscreen ends. exitFullscreen then clears it so the
     * WebView is notified only once.
     */
    @JvmField var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * The FrameLayout placed over the content view to hold the fullscreen video; exitFullscreen
     * detaches it from its parent.
     */
    @JvmField var customViewContainer: FrameLayout? = null

    /**
     * Holds the page's chooser callback between showing the picker and getting its result; it
     * stays null when no picker could be started.
     */
    @JvmField var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Both launchers are created as property initializers, so they are registered while the
     * activity is being constructed. The Activity Result API needs this to happen before the
     * activity is started. Mode 0 of FileChooserResultHandler takes the picker result.
     */
    @JvmField val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FileChooserResultHandler(this, 0)::onActivityResult)
    /**
     * Used only by saveDownload before Android 10. Mode 1 of the handler takes the permission
     * answer.
     */
    private val storagePermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), FileChooserResultHandler(this, 1)::onActivityResult)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)!!
        webView = findViewById<WebView>(R.id.webView)!!
        // JavaScript must be on for the script injected after each page load and for the bridge
        // calls it makes.
        webView.settings.javaScriptEnabled = true
        // With this set, window.open and target=_blank links reach the chrome client's
        // onCreateWindow instead of loading in place.
        webView.settings.setSupportMultipleWindows(true)
        webView.webViewClient = AppWebViewClient(this, 0)
        webView.webChromeClient = CustomWebChromeClient(this)
        webView.setDownloadListener(DownloadStartListener(this))
        // These names must match the globals the injected page script calls: AndroidBlobBridge and
        // AndroidVideoBridge.
        webView.addJavascriptInterface(BlobDownloadBridge(this), "AndroidBlobBridge")
        webView.addJavascriptInterface(VideoBridge(this), "AndroidVideoBridge")

        // Code 0 is the menu button, which opens the drawer.
        findViewById<View>(R.id.menuButton)!!.setOnClickListener(MenuClickListener(this, 0))
        // Drawer entries take codes 1 to 5; the last entry's code 6 loads the start site.
        intArrayOf(R.id.menuSite, R.id.menuTools, R.id.menuNews, R.id.menuHealth, R.id.menuLearn, R.id.menuStart)
            .forEachIndexed { i, id -> findViewById<View>(id)!!.setOnClickListener(MenuClickListener(this, i + 1)) }

        // Loaded only after every client and bridge is attached, so the first page already gets
        // the injected script and the bridges.
        webView.loadUrl(START_URL)
    }

    /**
     * Closes the drawer as well, so a caller choosing a drawer entry needs no separate close step.
     */
    fun loadUrl(url: String) {
        webView.loadUrl(url)
        drawerLayout.closeDrawers()
    }

    // data:[<mime>][;base64],<payload>
    fun downloadDataUrl(url: String) {
        // Expects a url that starts with "data:"; substring(5) drops that prefix. For
        // "data:text/plain;base64,SGVsbG8=" the header is "text/plain;base64" and the payload is
        // "SGVsbG8=". Without a comma, the whole rest becomes the header.
        val header = url.substring(5).substringBefore(',')
        // With no comma the payload is empty, which gives an empty file.
        val payload = url.substringAfter(',', "")
        // An empty type falls back to octet-stream. For example, "data:,x" and "data:;base64,..."
        // both have no type.
        val mime = header.substringBefore(';').ifEmpty { "application/octet-stream" }
        val bytes = try {
            // Base64 is used only when the header ends in ";base64". Otherwise each '+' is first
            // escaped, because URLDecoder would turn '+' into a space. ISO-8859-1 then maps every
            // %XX to one byte, so "a%20b+c%FF" becomes a, space, b, +, c, 0xFF. Both decoders
            // throw IllegalArgumentException on bad input.
            if (header.endsWith(";base64")) Base64.decode(payload, Base64.DEFAULT)
            else URLDecoder.decode(payload.replace("+", "%2B"), "ISO-8859-1").toByteArray(Charsets.ISO_8859_1)
        } catch (e: IllegalArgumentException) {
            // Posts the "Download failed: invalid data" toast seen in the tests and returns, so
            // nothing is saved.
            runOnUiThread(UiActionRunnable(this, 0))
            return
        }
        // The name is APP_ plus the current milliseconds plus an extension from the type;
        // text/plain gives APP_<millis>.txt, and a type with no known extension gives .bin.
        saveDownload("APP_" + System.currentTimeMillis() + "." + (getExtensionForMime(mime) ?: "bin"), mime, bytes)
    }

    /**
     * Every failure, including a failed insert or write, ends in a toast rather than an exception
     * to the caller.
     */
    fun saveDownload(name: String, mime: String, bytes: ByteArray) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                // A null row from insert becomes an IOException, so it reaches the failure toast.
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("no Downloads entry")
                (contentResolver.openOutputStream(uri) ?: throw IOException("no output stream")).use { it.write(bytes) }
            } else {
                val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // This call writes nothing and keeps no copy of the bytes; the save has to be
                    // called again after permission is granted.
                    storagePermissionLauncher.launch(permission)
                    return
                }
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // mkdirs returns false when the folder already exists; the result is not needed.
                dir.mkdirs()
                // writeBytes replaces any existing file of the same name.
                File(dir, name).writeBytes(bytes)
            }
            Toast.makeText(this, "Saved to Downloads: $name", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // An exception without a message shows as "Download failed: null".
            Toast.makeText(this, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val START_URL = "https://start.site.example/"

        @JvmStatic
        fun exitFullscreen(activity: MainActivity) {
            activity.customViewContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }
            activity.customViewContainer = null
            activity.customViewCallback?.onCustomViewHidden()
            activity.customViewCallback = null
            activity.customView = null
            activity.webView.visibility = View.VISIBLE
            // Also clears a keep-screen-on flag set by video playback.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        /**
         * URLUtil picks the name from Content-Disposition when present; for example,
         * filename="report.pdf" gives report.pdf.
         */
        @JvmStatic
        fun guessFileName(url: String, contentDisposition: String?, mime: String?): String =
            URLUtil.guessFileName(url, contentDisposition, mime)

        /**
         * Returns null for a type the platform map doesn't know, which leads callers to their own
         * fallback.
         */
        @JvmStatic
        fun getExtensionForMime(mime: String): String? = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
    }
}
