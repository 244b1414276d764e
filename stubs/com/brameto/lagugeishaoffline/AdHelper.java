/*
 * Stand-in for the app's ad network, which cannot be reached here. No ad is loaded: the banner
 * layout stays empty, and resume does nothing.
 */
package com.brameto.lagugeishaoffline;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    static void resume() {
    }
}
