/*
 * Parses JSON text with Gson, and throws unless the top-level value is an object.
 */
package cn.rongcloud.logcollection.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtils {
    public static JsonObject str2json(String jsonStr){
        return new JsonParser().parse(jsonStr).getAsJsonObject();
    }
}
