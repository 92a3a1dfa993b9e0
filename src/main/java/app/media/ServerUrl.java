/*
 * Builds the API endpoint URL. A "videovault.api.url" system property overrides it; otherwise
 * "/api/" is appended to the base URL that useSecureServer selects.
 */
package app.media;

public class ServerUrl {

    private static String getBaseUrl(){
        if (useSecureServer()) {
            return "https://www.server.example";
        } else {
            return "http://192.168.1.99/backend";
        }

    }

    public static String getApiUrl(){
        return System.getProperty("videovault.api.url", getBaseUrl() + "/api/");
    }

    public static boolean useSecureServer() {
        return true;
    }


}
