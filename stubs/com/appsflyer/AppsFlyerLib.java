package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK, of which no matching version is served: it only logs the key and
 * each event it is given.
 */
public class AppsFlyerLib {

    public static void setAppsFlyerKey(String key) {
        Log.d("AppsFlyer", "key " + key);
    }

    public static void trackEvent(Context context, String event_name, Map<String, Object> event_values) {
        Log.d("AppsFlyer", event_name + " " + event_values);
    }
}
