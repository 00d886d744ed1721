/*
 * Contract each analytics backend implements: it is initialised once with the host activity and a
 * config object, then receives custom, ad-impression and timed events.
 */
package com.prirovik.analytics;

import android.app.Activity;

import org.json.JSONObject;

public interface AnalyticsDelegate {
    void init(Activity activity, JSONObject conf);
    void logEvent(String eventName, String[] params);
    void logAdImpressionEvent(String ad_platform, String ad_source, String ad_format, String ad_unit_name, double value, String currency);

    void logTimedEvent(String eventName, String[] params);    
    void endTimedEvent(String eventName);
}
