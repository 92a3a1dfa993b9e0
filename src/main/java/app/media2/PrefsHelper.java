/*
 * Thin wrappers over SharedPreferences that read or write one key in a named private preferences
 * file. A null context makes each getter return its default and each setter do nothing. Every
 * setter opens a new Editor for its single key and applies it at once.
 */
package app.media2;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    /**
     * Getters pass defVal both for a null context and for a missing key, so callers cannot tell
     * the two apart.
     */
    public static boolean getBoolean2(Context context, String file, String key, boolean defVal) {
        if (context == null) {
            return defVal;
        }
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defVal);
    }

    public static float getFloat2(Context context, String file, String key, float defVal) {
        if (context == null) {
            return defVal;
        }
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getFloat(key, defVal);
    }

    public static int getInt2(Context context, String file, String key, int defVal) {
        if (context == null) {
            return defVal;
        }
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defVal);
    }

    public static String getString2(Context context, String file, String key, String defVal) {
        if (context == null) {
            return defVal;
        }
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defVal);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after sees the new value.
     */
    public static void putBoolean(Context context, String file, String key, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putFloat(Context context, String file, String key, float value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void putInt(Context context, String file, String key, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putString(Context context, String file, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
