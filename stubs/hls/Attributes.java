// Part of the hls playlist stand-in (see Playlist): the attribute list of a tag
// (NAME=value,NAME="quoted, value"), kept in the order read and written back as read.
package hls;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

class Attributes {
    private final Map<String, String> values = new LinkedHashMap<>();

    Attributes(String text) throws IOException {
        int start = 0;
        while (start < text.length()) {
            int equals = text.indexOf('=', start);
            if (equals < 0) {
                throw new IOException("an attribute without a value: " + text.substring(start));
            }
            int end;
            if (text.startsWith("\"", equals + 1)) {
                end = text.indexOf('"', equals + 2) + 1;
                if (end == 0) {
                    throw new IOException("an unclosed quoted value: " + text.substring(start));
                }
            } else {
                end = text.indexOf(',', equals);
                end = end < 0 ? text.length() : end;
            }
            values.put(text.substring(start, equals).trim(), text.substring(equals + 1, end));
            start = end + 1;
        }
    }

    Attributes(Attributes from) {
        values.putAll(from.values);
    }

    /** The value of name without its quotes, null when the tag has none. */
    String get(String name) {
        String value = values.get(name);
        return value != null && value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    void putQuoted(String name, String value) {
        values.put(name, "\"" + value + "\"");
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            text.append(text.length() > 0 ? "," : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }
}
