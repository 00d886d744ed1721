/*
 * Fans analytics calls out to a list of backend delegates. The static init builds a fresh
 * singleton, whose constructor loads the delegate classes by name. It then hands each delegate the
 * current activity from Main and a JSON config read from the app's assets. Every log method
 * afterwards forwards its arguments unchanged to each registered delegate in registration order.
 * Main.init must have run first so an activity is available.
 */
package com.prirovik.analytics;

import android.app.Activity;
import android.util.Log;

import com.prirovik.gbp.androidlib.Main;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

public class AnalyticsManager {

    /**
     * Null until init is called, so getInstance returns null before then; each init call replaces
     * it with a new instance holding new delegates.
     */
    private static AnalyticsManager instance = null;
    private final ArrayList<AnalyticsDelegate> analyticsDelegates = new ArrayList<>();

    private AnalyticsManager() {
        // If this class cannot be loaded or instantiated, the list stays empty and every log
        // method does nothing.
        registerDelegate("com.prirovik.analytics.firebase.FirebaseAnalyticsDelegate");
        Log.d("AnalyticsManager", "Initialized");
    }

    public static void init() {
        Log.d("AnalyticsManager", "init");
        instance = new AnalyticsManager();
        instance.initializeDelegates();
    }

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public void initializeDelegates() {
        Activity activity = Main.getActivity();
        JSONObject conf = getConfig(activity);

        for(AnalyticsDelegate delegate : analyticsDelegates) {
            delegate.init(activity, conf);
        }
    }

    /**
     * Passes null params, which the Firebase delegate treats as an event with no parameters.
     */
    public void logEvent(String eventName) {
        for(AnalyticsDelegate delegate : analyticsDelegates) {
            delegate.logEvent(eventName, null);
        }
    }

    public void logEvent(String eventName, String[] params) {
        for(AnalyticsDelegate delegate : analyticsDelegates) {
            delegate.logEvent(eventName, params);
        }
    }

    public void logAdImpressionEvent(String ad_platform, String ad_source, String ad_format, String ad_unit_name, double value, String currency) {
        for(AnalyticsDelegate delegate : analyticsDelegates) {
            delegate.logAdImpressionEvent(ad_platform, ad_source, ad_format, ad_unit_name, value, currency);
        }
    }

    public void logTimedEvent(String eventName, String[] params) {
        for(AnalyticsDelegate delegate : analyticsDelegates) {
            delegate.logTimedEvent(eventName, params);
        }
    }

    public void endTimedEvent(String eventName) {
        for(AnalyticsDelegate delegate : analyticsDelegates) {
            delegate.endTimedEvent(eventName);
        }
    }

    /**
     * Reads the whole asset as text and parses it; any failure, such as a missing file or invalid
     * JSON, is logged and yields null, and that null is passed to every delegate's init.
     */
    private JSONObject getConfig(Activity activity) {
        try {
            final String GBP_CONFIG = "gbp_analytics_config.json";
            InputStream input = activity.getAssets().open(GBP_CONFIG);
            InputStreamReader inputStreamReader = new InputStreamReader(input);
            char[] buffer = new char[input.available()];
            inputStreamReader.read(buffer);
            inputStreamReader.close();
            String jsonString = new String(buffer);
            return new JSONObject(jsonString);
        } catch (Exception e) {
            Log.d("AnalyticsManager", "Config Error : " + e.getMessage());
        }
        return null;
    }

    /**
     *
     * @param className full class package name including class name which implements {@code AnalyticsDelegate}
     * */
    private void registerDelegate(String className) {
        Class cls;

        try {
            // The delegate is looked up by name at run time; the cast below fails for a class that
            // does not implement the interface, and the catch only prints it.
            ClassLoader classLoader = AnalyticsDelegate.class.getClassLoader();
            cls = classLoader.loadClass(className);

            if (cls != null) {
                AnalyticsDelegate delegate = (AnalyticsDelegate) cls.newInstance();
                analyticsDelegates.add(delegate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
