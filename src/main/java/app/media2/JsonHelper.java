package app.media2;

import org.json.JSONObject;

public class JsonHelper {
    /**
     * Returns -100 if obj is null, the key is missing, or the value cannot be read as an int.
     */
    public static int getIntSafe(JSONObject obj, String key){
        try{
            return obj.getInt(key);
        }catch (Exception e){
            return -100;
        }
    }

    /**
     * Returns "" for the same failure cases.
     */
    public static String getStringSafe(JSONObject obj, String key){
        try{
            return obj.getString(key);
        }catch (Exception e){
            return "";
        }
    }
}
