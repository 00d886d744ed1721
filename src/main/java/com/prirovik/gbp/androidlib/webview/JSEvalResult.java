/*
 * A callback with one method that is handed one string result.
 */
package com.prirovik.gbp.androidlib.webview;

public interface JSEvalResult {
    void OnResult(String result);
}
