/*
 * Finds the MIUI version by reflection on the hidden SystemProperties class.
 */
package com.syvania.yygh;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class Utils {

    /**
     * @return the MIUI version in ro.miui.ui.version.name ("V9" gives 9), -1 when not MIUI
     */
    public static int getMIUIVersion() {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            // Stripping every non-digit turns a name like V12 into 12 and 12.5 into 125; a missing
            // property yields the empty default.
            String name = ((String) get.invoke(null, "ro.miui.ui.version.name", "")).replaceAll("\\D", "");
            return TextUtils.isEmpty(name) ? -1 : Integer.parseInt(name);
        } catch (Exception e) {
            // Reflection failures and digit runs too long for an int also end here as -1.
            return -1;
        }
    }
}
