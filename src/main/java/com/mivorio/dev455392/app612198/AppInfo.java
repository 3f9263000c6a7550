package com.mivorio.dev455392.app612198;

import android.content.Context;

/** The app's own facts: its theme colour and its name. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The app theme's primary colour. */
    public static int getDefaultThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** The app's name, as the launcher shows it. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
