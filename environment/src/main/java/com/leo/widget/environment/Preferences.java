/*
 * Stores string values by key in one private shared-preferences file named after the package,
 * reading null for keys never recorded.
 */
package com.leo.widget.environment;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getPreference(String key, Context context) {
        return get(context).getString(key, null);
    }

    /**
     * commit returns only after the write is done, so a following read sees the value.
     */
    public static void recordPreference(String key, String value, Context context) {
        get(context).edit().putString(key, value).commit();
    }
}
