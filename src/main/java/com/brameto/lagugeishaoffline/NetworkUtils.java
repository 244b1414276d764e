package com.brameto.lagugeishaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that have no Context: the app's components hand over the
 * application context with init.
 */
final class NetworkUtils {
    private static volatile Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    /** The application context, or null before any init. */
    static Context getContext() {
        return appContext;
    }

    /** True when the active network is connected; false before init. */
    static boolean isNetworkAvailable() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The app has no setting that turns the cache off. */
    static boolean isCacheAllowed() {
        return true;
    }
}
