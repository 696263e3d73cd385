/*
 * Static helpers shared by the activity and the service: lenient number parsing, a checkbox loader
 * and a paid flag.
 */
package com.valratro.mediaGesture;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

public class U {
    static void loadCheck(Activity activity, int id, String key, boolean init) {
        SharedPreferences preferences = activity.getSharedPreferences("", Context.MODE_PRIVATE);
        ((CheckBox)activity.findViewById(id)).setChecked(preferences.getBoolean(key, init));
    }

    /**
     * Returns 0 instead of throwing on null or unparseable text; "12.5" gives 12.5.
     */
    static double atof(String v) {
        double d = 0;
        try {
            d = Double.valueOf(v);
        }
        catch (Exception e) {
        }
        return d;
    }

    /**
     * Truncates toward zero: "7.9" gives 7 and "-7.9" gives -7.
     */
    static int atoi(String v) {
        return (int) atof(v);
    }

    static boolean paid() {
        return false;
    }
}
