package com.sncsk.SNCSKofficial;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app the way the host does and prints what it shows: mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("WebView: " + shadowOf(activity.webView).getLastLoadedUrl());
        ViewGroup drawer = (ViewGroup) activity.drawerLayout.getChildAt(1);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            System.out.println("Drawer: " + ((TextView) drawer.getChildAt(i)).getText());
        }
    }
}
