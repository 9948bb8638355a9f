/*
 * Runnable posted to the UI thread that performs one of three actions chosen by code. Code 0 shows
 * a toast for a failed download. Code 1 clears FLAG_KEEP_SCREEN_ON unless a custom view is showing.
 * Any other code adds that flag.
 */
package app.handlers;

import android.view.WindowManager;
import android.widget.Toast;

import com.sncsk.SNCSKofficial.MainActivity;

public final class UiActionRunnable implements Runnable {
    public final MainActivity activity;

    public final int action;

    public UiActionRunnable(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 1: {
                // While a custom view is showing, the flag stays set.
                if (activity.customView == null) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                }
                break;
            }
            // Default is written before case 0, but the switch dispatches by value, so code 0
            // still reaches the toast.
            default: {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }
            case 0: {
                Toast.makeText(activity, "Download failed: invalid data", Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
