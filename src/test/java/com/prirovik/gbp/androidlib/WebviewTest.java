/*
 * Checks, under Robolectric, that the Webview wrapper puts a real WebView over an activity's
 * content and forwards each call to it. A shadow of that WebView records loads, script runs, cache
 * clears and destruction without a browser engine. Navigation is tested by calling the installed
 * WebViewClient directly.
 */
package com.prirovik.gbp.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.prirovik.gbp.androidlib.webview.Webview;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {

    @Test
    public void webViewOverTheGameLoadsRunsScriptsAndHandsOnNavigation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Main.init(activity);
        FrameLayout content = activity.findViewById(android.R.id.content);
        List<String> intercepted = new ArrayList<>();
        List<String> results = new ArrayList<>();

        Webview webview = new Webview();
        webview.init(url -> intercepted.add(url) && url.startsWith("game://"));
        // Takes the last child of the content frame, where init is expected to have added its
        // WebView.
        WebView view = (WebView) content.getChildAt(content.getChildCount() - 1);
        ShadowWebView shadow = shadowOf(view);

        webview.loadUrl("https://example.com/offers");
        assertEquals("https://example.com/offers", shadow.getLastLoadedUrl());

        webview.setVisible(false);
        assertEquals(View.INVISIBLE, view.getVisibility());
        webview.setVisible(true);
        assertEquals(View.VISIBLE, view.getVisibility());

        webview.evaluateJavascript("document.title", results::add);
        assertEquals("document.title", shadow.getLastEvaluatedJavascript());
        // The shadow runs no script, so the stored callback is fired by hand with a JSON-quoted
        // string, which must reach the caller unchanged.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Offers\"");
        assertEquals(List.of("\"Offers\""), results);

        WebViewClient client = shadow.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, "game://reward"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/next"));
        assertEquals(List.of("game://reward", "https://example.com/next"), intercepted);

        webview.clearCache();
        assertTrue(shadow.wasClearCacheCalled());

        webview.destroy();
        assertTrue(shadow.wasDestroyCalled());
        // An index of -1 means destroy also detached the view from the content frame.
        assertEquals(-1, content.indexOfChild(view));
    }
}
