package browser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.media2.PrefsHelper;

/**
 * Decides per URL whether to block, controlled by the "AdBlock" preference read at construction.
 */
class AdBlocker {
    private static final Locale locale = Locale.getDefault();

    private static final Set<String> blockedHosts = new HashSet<String>();

    private boolean enabled;
    private Context context;

    AdBlocker(Context context) {
        this.context = context;
        this.enabled = PrefsHelper.getBoolean2(context, "MagicalGate", "AdBlock", false);
        if (blockedHosts.isEmpty())
            loadHosts(context);
    }

    /**
     * Fills the shared block list once from the app's hosts.txt asset: one host per line, "#"
     * starts a comment.
     */
    private static void loadHosts(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("hosts.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.replaceAll("#.*", "").trim();
                if (!line.isEmpty())
                    blockedHosts.add(line.toLowerCase(locale));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String extractHost(String url) throws URISyntaxException {
        // Cut the URL at the first slash after the scheme
        int index = url.indexOf('/', 8);
        // Searching from index 8 skips the "//" after "http:" or "https:".
        if (index != -1) {
            url = url.substring(0, index);
        }

        // Parse the URL
        URI uri = new URI(url);

        // Get the host and remove `www.`
        String domain = uri.getHost();
        if (domain == null) {
            // A URL without a host is returned as cut, not as parsed.
            return url;
        }
        return domain.startsWith("www.")
                ? domain.substring(4)
                : domain;
    }

    /**
     * Parses a URL to extract the host and return
     * whether or not it is in the block list.
     *
     * @param url the URL you are attempting to load.
     * @return true to block, false otherwise.
     */
    boolean isBlocked(String url) {
        if (!enabled) {
            return false;
        }

        // Lookups are lower-cased so host case does not affect matching.
        String mainDomain;
        try {
            mainDomain = extractHost(url);
        } catch (URISyntaxException ex) {
            // The URI is malformed, so it is not blocked
            ex.printStackTrace();
            return false;
        }

        return blockedHosts.contains(
                mainDomain.toLowerCase(locale));
    }

    /**
     * Call after the preference changes; the flag is not re-read otherwise.
     */
    void reload() {
        this.enabled = PrefsHelper.getBoolean2(context, "MagicalGate", "AdBlock", false);
    }
}
