package com.mivorio.dev614087.app999747;

import android.content.Context;

// The names the program goes by (R.array.app_names), as the pages put them in shared text.
public final class AppInfo {

    private AppInfo() {
    }

    // Index in R.array.app_names of the name this app runs under (its label), -1 if it is not listed.
    public static int getAppNameIndex(Context context) {
        String[] names = context.getResources().getStringArray(R.array.app_names);
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        for (int i = 0; i < names.length; i++) {
            // The first matching name wins. The label is compared as characters, so a styled label
            // still matches.
            if (names[i].contentEquals(label))
                return i;
        }
        return -1;
    }

    /**
     * Falls back to the app's label for -1 or any index outside the array.
     */
    public static String getAppName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.app_names);
        if (index >= 0 && index < names.length)
            return names[index];
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
