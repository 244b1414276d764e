package com.brameto.lagugeishaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

final class ScreenUtils {
    /**
     * The screen width, in dp, that a layout is designed for; adaptive layouts fit their columns
     * to it.
     */
    private static final int REFERENCE_WIDTH_DP = 360;

    /**
     * From this smallest width, in dp, layouts adapt their column count to the screen.
     */
    private static final int ADAPTIVE_MIN_WIDTH_DP = 600;

    private ScreenUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The resource an attribute of the context's theme points to, or 0 when it is missing.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Resources.Theme resolveThemeStyle(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(style, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : 0;
    }

    static int getAccentColor(Resources.Theme theme, int fallback) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(R.attr.colorAccent, value, true) ? value.data : fallback;
    }

    static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= ADAPTIVE_MIN_WIDTH_DP;
    }

    /**
     * The reference width in pixels.
     */
    static int getReferenceWidth(Context context) {
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
