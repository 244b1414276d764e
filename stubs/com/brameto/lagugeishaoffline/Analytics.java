/*
 * Stand-in for the app's analytics service, which cannot be reached here. It sends nothing; it
 * only logs each event so a run shows what would have been reported.
 */
package com.brameto.lagugeishaoffline;

import android.util.Log;

final class Analytics {
    private Analytics() {
    }

    static void sendEvent(String category, String action, String label) {
        Log.i("Analytics", category + "/" + action + "/" + label);
    }
}
