package app.media2;

import org.json.JSONObject;

public class JsonHelper {
    /**
     * Returns -100 if json is null, the key is missing, or the value cannot be read as an int.
     */
    public static int getIntSafe(JSONObject json, String key){
        try{
            return json.getInt(key);
        }catch (Exception e){
            return -100;
        }
    }

    /**
     * Returns "" for the same failure cases.
     */
    public static String getStringSafe(JSONObject json, String key){
        try{
            return json.getString(key);
        }catch (Exception e){
            return "";
        }
    }
}
