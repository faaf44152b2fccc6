/*
 * Stand-in for Google Analytics' EasyTracker, which Maven Central does not serve: it keeps the
 * tracked events and, on dispatch, hands them on to the log and clears them. Nothing is sent.
 */
package com.google.android.apps.analytics.easytracking;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

    private static final String TAG = "EasyTracker";
    private static EasyTracker sTracker;

    private final List<String> mEvents = new ArrayList<String>();

    public static EasyTracker getTracker() {
        if (sTracker == null) {
            sTracker = new EasyTracker();
        }
        return sTracker;
    }

    public void trackEvent(String category, String action, String label, int value) {
        mEvents.add(category + "/" + action + "/" + label + "/" + value);
    }

    public void dispatch() {
        for (String event : mEvents) {
            Log.i(TAG, "event " + event);
        }
        mEvents.clear();
    }
}
