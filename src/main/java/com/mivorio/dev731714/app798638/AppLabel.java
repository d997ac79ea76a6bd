package com.mivorio.dev731714.app798638;

import android.content.Context;

/**
 * The app's name, as share texts use it when there is no track to name.
 */
public final class AppLabel {
    private AppLabel() {
    }

    /**
     * labelResId is a string resource, or -1 (or 0) for the application's own label.
     */
    public static String get(Context context, int labelResId) {
        if (labelResId > 0) {
            return context.getString(labelResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The application's label resource, as get takes it.
     */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }
}
