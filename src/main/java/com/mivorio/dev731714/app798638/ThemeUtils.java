package com.mivorio.dev731714.app798638;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colors of the controls, taken from theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when it does not resolve.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active color dimmed to the alpha of the theme's secondary text color.
     */
    public static int getSecondaryTextColor(Context context, int activeColor) {
        int secondary = getAttrColor(context, android.R.attr.textColorSecondary);
        return (secondary & 0xFF000000) | (activeColor & 0x00FFFFFF);
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
