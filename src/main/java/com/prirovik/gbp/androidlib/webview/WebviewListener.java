/*
 * A callback handed a URL string that answers with a boolean.
 */
package com.prirovik.gbp.androidlib.webview;

public interface WebviewListener {
    boolean OnUrlIntercept(String url);
}
