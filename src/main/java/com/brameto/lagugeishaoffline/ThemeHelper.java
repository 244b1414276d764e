package com.brameto.lagugeishaoffline;

import android.content.Context;

final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * The theme's primary colour.
     */
    static int getDefault(Context context) {
        return ScreenUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The name shown for a theme colour: the app's own name, which the one theme carries.
     */
    static String getName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
