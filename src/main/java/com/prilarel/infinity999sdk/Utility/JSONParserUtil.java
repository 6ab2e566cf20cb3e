package com.prilarel.infinity999sdk.Utility;

import org.json.JSONObject;

public class JSONParserUtil {

    /**
     * The value under key as a string, or null when the object or the key is missing or the value
     * is JSON null.
     */
    public static String getString(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return null;
        }
        return object.optString(key, null);
    }
}
