/*
 * Static wrappers that read and write strings and booleans in one private SharedPreferences file.
 * A read needs no earlier write: getString falls back to the text "null", and hasValue treats a
 * missing key as empty. Writes use apply, so they are queued and return before the value reaches
 * disk.
 */
package org.beldefen.Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * All values are kept in the private SharedPreferences file named Beldefen.
 */
public class PrefsHelper {
    public PrefsHelper(){

    }

    /**
     * Returns the stored string, or the four-letter text "null" when the key is absent or any
     * exception occurs, such as a null ctx. Callers therefore compare against that text, not
     * against null.
     */
    public static String getString(Context ctx, String key) {
        String returnvalue = "null";
        try{
            SharedPreferences prefs = ctx.getSharedPreferences(
                    "Beldefen", Context.MODE_PRIVATE);
            if ((prefs.getString(key, "null") != null)) {
                returnvalue = prefs.getString(key, "null");
            }
        }catch(Exception ex){
            Log.v("v", ""+ex.getMessage());
        }
        return returnvalue;

    }

    /**
     * Unlike getString, this uses an empty default, so a stored empty string also counts as no
     * value. A null ctx throws here because there is no try block or null check.
     */
    public static boolean hasValue(Context ctx, String key){
        boolean hasValue = false;
        SharedPreferences prefs = ctx.getSharedPreferences("Beldefen", Context.MODE_PRIVATE);
        String val = prefs.getString(key, "");
        if(!val.equals(""))
            hasValue = true;
        return hasValue;
    }

    public static void putString(Context ctx,
                          String key, String value) {
        // A null ctx makes the write a silent no-op, and the same holds in putBoolean.
        if (ctx != null) {
            ctx.getSharedPreferences("Beldefen",
                    Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        if (ctx != null) {
            ctx.getSharedPreferences("Beldefen",
                    Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
        }
    }
}
