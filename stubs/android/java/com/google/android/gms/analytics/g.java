// Stand-in for a Google Analytics tracker: a sent hit is written to the log instead.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class g {
    private final int configResId;

    g(int configResId) {
        this.configResId = configResId;
    }

    /** Sends the hit. */
    public void a(Map<String, String> hit) {
        Log.i("Analytics", "tracker " + configResId + ": " + hit);
    }
}
