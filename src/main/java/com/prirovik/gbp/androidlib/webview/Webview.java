/*
 * Shows a full-screen WebView over the current activity's content and forwards its navigation
 * requests to a WebviewListener. Every call is wrapped in Main.runOnUiThread because WebView must
 * be used on the UI thread. init creates the view and registers this object as its WebViewClient.
 * The other methods act on that view, and destroy removes it and sets the field back to null.
 * shouldOverrideUrlLoading hands each URL to the listener, whose answer decides whether the
 * WebView loads it.
 */
package com.prirovik.gbp.androidlib.webview;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.prirovik.gbp.androidlib.Main;

public class Webview extends WebViewClient {

    private WebView webView;
    private WebviewListener webviewListener;

    public void init(WebviewListener webviewListener) {

        Main.runOnUiThread(() ->{

            this.webviewListener = webviewListener;
            webView = new WebView(Main.getContext());
            // Together with overview mode and a wide viewport, this starts the page zoomed out so
            // its full width fits the view.
            webView.setInitialScale(1);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            FrameLayout contentView = Main.getActivity().findViewById(android.R.id.content);
            // Added as a child of android.R.id.content and sized to fill it. bringToFront then
            // raises it above the views already there.
            contentView.addView(webView);
            webView.setWebViewClient(this);
            webView.bringToFront();
        });
    }

    public void destroy() {

        Main.runOnUiThread(() ->{

            FrameLayout vg = Main.getActivity().findViewById(android.R.id.content);
            vg.removeView(webView);
            webView.destroy();
            // After this, the other methods need init to be called again, since they all use
            // webView.
            webView = null;
        });
    }

    public void setVisible(boolean state) {

        Main.runOnUiThread(() -> {

            if (state){
                webView.setVisibility(View.VISIBLE);
                webView.requestFocus();
            }
            else{
                // INVISIBLE hides the view but leaves it in the layout and the view hierarchy,
                // unlike GONE.
                webView.setVisibility(View.INVISIBLE);
            }

        });
    }

    public void clearCache() {
        Main.runOnUiThread(() -> webView.clearCache(true));
    }

    public void loadUrl(String url) {
        Main.runOnUiThread(() -> {
            System.out.println("App loadUrl" + Thread.currentThread().toString());
            webView.loadUrl(url);
        });
    }

    public void evaluateJavascript(String script,JSEvalResult jsEvalResult) {
        Main.runOnUiThread(() -> {
            // The callback runs on the UI thread and gets the script's result as a JSON-encoded
            // string.
            webView.evaluateJavascript(script, value -> jsEvalResult.OnResult(value));

        }

        );
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A true return from the listener stops the WebView from loading the URL; false lets it
        // load.
        return handleUrl(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? request.getUrl().toString() : null);
    }

    private boolean handleUrl(String url) {
        return this.webviewListener.OnUrlIntercept(url);
    }
}
