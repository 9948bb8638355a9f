/*
 * Click handler for the menu that runs a fixed action code, chosen at construction, against
 * MainActivity. Code 0 opens the navigation drawer. Codes 1 to 5, and any other value, each load a
 * fixed site address through activity.loadUrl. The code is final, so a single instance always
 * performs the same navigation.
 */
package app.handlers;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sncsk.SNCSKofficial.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MenuClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public final int action;

    public MenuClickListener(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (action) {
            case 0: {
                final DrawerLayout drawerLayout = activity.drawerLayout;
                // The click stops here with an exception if the drawer layout is missing. The
                // Intrinsics call is given the field name; if it returns, throw null still ends the click
                // before anything proceeds.
                if (drawerLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("drawerLayout");
                    throw null;
                }
                // The drawer child is looked up by gravity START. When no drawer is registered
                // for that gravity, openDrawer throws IllegalArgumentException with the gravity in
                // its message.
                drawerLayout.openDrawer(GravityCompat.START);
                return;
            }
            case 1: {
                activity.loadUrl("https://site.example/");
                return;
            }
            case 2: {
                activity.loadUrl("https://tools.site.example");
                return;
            }
            case 3: {
                activity.loadUrl("https://news-blog.example");
                return;
            }
            case 4: {
                activity.loadUrl("https://health-blog.example/");
                return;
            }
            case 5: {
                activity.loadUrl("https://learn.site.example/");
                return;
            }
            // Every code outside 0 to 5, including negative ones, falls back to the start site
            // instead of doing nothing.
            default: {
                activity.loadUrl("https://start.site.example/");
                return;
            }
        }
    }
}
