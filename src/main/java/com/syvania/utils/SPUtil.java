/*
 * Stores and reads int values in one private SharedPreferences file. put writes with apply, so get
 * sees the new value at once while the disk write happens in the background.
 */
package com.syvania.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {

    private static final String FILE_NAME = "yygh";

    public static void put(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int get(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
