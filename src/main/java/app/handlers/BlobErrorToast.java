/*
 * Runnable posted to the UI thread by BlobDownloadBridge.onBlobError. It shows the page's error
 * message in a "Download failed" toast.
 */
package app.handlers;

import android.widget.Toast;

import com.sncsk.SNCSKofficial.MainActivity;

public final class BlobErrorToast implements Runnable {
    public final MainActivity activity;

    public final int action;

    public final String message;

    public BlobErrorToast(final MainActivity activity, final int action, final String message) {
        this.activity = activity;
        this.action = action;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, "Download failed: " + message, Toast.LENGTH_LONG).show();
    }
}
