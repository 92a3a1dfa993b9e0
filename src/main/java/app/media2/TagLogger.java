/*
 * A single shared logger whose tag is reset to the simple class name of whoever last called
 * getInstance, so the tag reflects the most recent caller rather than the one holding the
 * reference. debug joins its arguments with spaces and sends them to Logcat under that tag, along
 * with a writeLog hook.
 */
package app.media2;

import android.util.Log;

public class TagLogger {
    /**
     * Set to true by the only constructor, so every instance logs.
     */
    private boolean enabled = false;
    private String tag = null;
    private static TagLogger instance = null;

    private TagLogger(Class<?> c) {
        this.tag = c.getSimpleName();
        enabled = true;
    }

    private static synchronized void writeLog(String type, String tag, String message) {
    }

    /**
     * Each item is converted with StringBuilder.append, so ["a", 1, null] gives "a 1 null"; a null
     * array gives "".
     */
    private String joinArgs(Object[] items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            int len = items.length;
            for (int i = 0; i < len; i++) {
                sb.append(items[i]);
                if (i < len - 1)
                    sb.append(" ");
            }
        }
        return sb.toString();
    }


    public static TagLogger getInstance(Class<?> c) {
        if (instance == null) {
            instance = new TagLogger(c);
        } else {
            instance.setTag(c);
        }
        return instance;
    }

    public void debug(Object... items) {
        if (enabled) {
            String message = joinArgs(items);
            writeLog("D ", tag, message);
            Log.d(tag, message);
        }
    }


    public void setTag(Class<?> c) {
        this.tag = c.getSimpleName();
    }
}
