package com.sncsk.SNCSKofficial;

import static org.robolectric.Shadows.shadowOf;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the script that the app's WebViewClient injects when a page finishes, in Rhino, over a
 * small stand-in for the page's document, with the bridges that MainActivity registered.
 * click(href, download) returns whether the click was kept from navigating; media(type) sends a
 * media event.
 */
final class PageScript {
    private static final String DOCUMENT = "var window = this, listeners = {};\n"
            + "var document = { addEventListener: function(type, f){ listeners[type] = f; } };\n"
            + "function click(href, download){\n"
            + "  var prevented = false, a = { href: href, getAttribute: function(){ return download; } };\n"
            + "  listeners.click({ target: { closest: function(){ return download == null ? null : a; } },\n"
            + "                    preventDefault: function(){ prevented = true; } });\n"
            + "  return prevented;\n"
            + "}\n"
            + "function media(type){ listeners[type]({}); }\n";

    private final Scriptable scope;

    PageScript(MainActivity activity) {
        ShadowWebView web = shadowOf(activity.webView);
        web.getWebViewClient().onPageFinished(activity.webView, "https://site.example/");
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            scope = cx.initStandardObjects();
            for (String name : new String[] {"AndroidBlobBridge", "AndroidVideoBridge"}) {
                ScriptableObject.putProperty(scope, name, Context.javaToJS(web.getJavascriptInterface(name), scope));
            }
            cx.evaluateString(scope, DOCUMENT + web.getLastEvaluatedJavascript(), "page", 1, null);
        } finally {
            Context.exit();
        }
    }

    Object run(String js) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            return cx.evaluateString(scope, js, "test", 1, null);
        } finally {
            Context.exit();
        }
    }
}
