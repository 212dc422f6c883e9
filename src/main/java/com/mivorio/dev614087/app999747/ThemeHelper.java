package com.mivorio.dev614087.app999747;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;

// Reads colours and resource ids from the current theme, and the screen facts the grid needs.
public final class ThemeHelper {

    private ThemeHelper() {
    }

    // The resource id a theme attribute points to (e.g. R.attr.toolbar_theme -> a style), 0 if it is not set.
    public static int getThemeResourceId(Context context, int attr) {
        // Recycling returns the array to a shared pool, so read every value before it; the array
        // can't be used after.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    // A theme built from the given style (e.g. the toolbar's theme), to read its colours.
    public static Resources.Theme obtainThemeStyle(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // With force set to true, the style's values override any the new theme already has.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getPrimaryTextColor(Resources.Theme theme) {
        // Falls back to black when the theme sets no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallbackColor) {
        return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    // The colour a theme attribute of the context's theme holds (e.g. R.attr.colorPrimary).
    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device counts as a tablet or
        // not in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // The screen's width held upright (its shorter side), in pixels: the width the base column count is meant for.
    public static int screenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 x 1920 and 1920 x 1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
