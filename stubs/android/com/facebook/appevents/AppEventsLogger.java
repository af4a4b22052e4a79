/* Stand-in for Facebook's app events (a measurement service whose backend can't be reached from
 * here): logs each event and user property update it receives. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    /** Told when a user property update has been handled; the response is the properties sent. */
    public interface Callback {
        void onCompleted(Bundle response);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void updateUserProperties(Bundle properties, Callback callback) {
        Log.i(TAG, "user properties " + properties);
        callback.onCompleted(properties);
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + params);
    }
}
