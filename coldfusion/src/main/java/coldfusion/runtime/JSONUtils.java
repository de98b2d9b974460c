package coldfusion.runtime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JSON text to runtime values; the parsing is org.json's. */
public final class JSONUtils {

    private JSONUtils() {
    }

    /** A JSON object comes back as a Map, an array as a List, anything else as its plain value. */
    public static Object deserializeJSON(String json, boolean strictMapping) {
        Object value = new JSONTokener(json).nextValue();
        if (value instanceof JSONObject) {
            return ((JSONObject) value).toMap();
        }
        return value instanceof JSONArray ? ((JSONArray) value).toList() : value;
    }
}
