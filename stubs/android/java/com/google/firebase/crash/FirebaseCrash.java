// Stand-in for Firebase crash reporting (a reporting service that is not rebuilt): reports and
// log lines go to android.util.Log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }

    public static void logcat(int level, String tag, String message) {
        Log.println(level, tag, message);
    }
}
