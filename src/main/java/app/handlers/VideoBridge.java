/*
 * JavaScript interface for page video events. Play posts UiActionRunnable code 2, which adds
 * FLAG_KEEP_SCREEN_ON. Pause posts code 1, which clears the flag unless a custom view is showing. Both
 * are posted to the UI thread because WebView calls them off it.
 */
package app.handlers;

import android.webkit.JavascriptInterface;

import com.sncsk.SNCSKofficial.MainActivity;

public final class VideoBridge {
    public VideoBridge(final MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void onVideoPause() {
        activity.runOnUiThread(new UiActionRunnable(activity, 1));
    }

    @JavascriptInterface
    public final void onVideoPlay() {
        activity.runOnUiThread(new UiActionRunnable(activity, 2));
    }

    public final MainActivity activity;
}
