// Stand-in for Google Analytics' entry point (no registry serves it, and it is a tracking service
// that is not rebuilt): only the members the app calls, under the names it calls them by.
package com.google.android.gms.analytics;

import android.content.Context;

public class c {
    private static c instance;

    /** Gives the process-wide instance. */
    public static synchronized c a(Context context) {
        if (instance == null)
            instance = new c();
        return instance;
    }

    /** Gives a tracker configured by the given xml resource. */
    public g a(int xmlResId) {
        return new g(xmlResId);
    }
}
