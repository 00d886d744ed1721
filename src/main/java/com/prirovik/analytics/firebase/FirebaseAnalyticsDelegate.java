/*
 * Forwards analytics calls to Firebase Analytics. init obtains the Firebase instance for the
 * activity and ignores the config; until then every logging method only writes a debug line and
 * returns. Custom events carry their parameters as string pairs in a Bundle, and ad impressions
 * use Firebase's AD_IMPRESSION event. Timed events are logged as plain custom events.
 */
package com.prirovik.analytics.firebase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.prirovik.analytics.AnalyticsDelegate;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

public class FirebaseAnalyticsDelegate implements AnalyticsDelegate {
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void init(Activity activity, JSONObject conf) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void logEvent(String eventName, String[] params) {
        if (firebaseAnalytics == null) {
            Log.d("FirebaseAnalytics", "Firebase Not Initialized, ignoring event");
            return;
        }

        try {
            Bundle bundle = new Bundle();
            Log.d("FirebaseAnalytics","Firebase bundle created for custom log");

            if(params != null) {
                // parse the name-value pair and set data to the bundle
                for(int i = 0; i < params.length; i += 2) {
                    bundle.putString(params[i], params[i + 1]);
                }
            }
            firebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logAdImpressionEvent(String ad_platform, String ad_source, String ad_format, String ad_unit_name, double value, String currency) {
        if (firebaseAnalytics == null) {
            Log.d("FirebaseAnalytics", "Firebase Not Initialized, ignoring event");
            return;
        }

        try {
            Bundle adBundle = new Bundle();
            Log.d("FirebaseAnalytics", "Firebase new bundle created for AD_IMPRESSION");
            adBundle.putString("ad_platform", ad_platform);
            adBundle.putString("ad_source", ad_source);
            adBundle.putString("ad_format", ad_format);
            adBundle.putString("ad_unit_name", ad_unit_name);
            // Value and currency use Firebase's standard parameter keys, while the other four
            // fields use plain string keys.
            adBundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
            adBundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);

            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, adBundle);

            Log.d("FirebaseAnalytics", "Firebase logged for AD_IMPRESSION");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // currently these do not have any variant, treating them as regular custom events.
    @Override
    public void logTimedEvent(String eventName, String[] params) {
        logEvent(eventName, params);
    }

    /**
     * Nothing is sent when a timed event ends.
     */
    @Override
    public void endTimedEvent(String eventName) {
    }
}
