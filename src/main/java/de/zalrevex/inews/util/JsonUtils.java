package de.zalrevex.inews.util;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Builds a JSON array string from lists of maps and scalar values.
 */
public class JsonUtils {

    /**
     * Only String, Number and Boolean values are written; any other type is skipped without
     * output. An empty key writes the value alone, as used for array elements.
     */
    private static void fromObj(JSONStringer js, String key, Object obj) throws JSONException {
        if(obj instanceof String) { // Strings
            (key.length() > 0 ? js.key(key) : js).value(obj);
        }
        else if(obj instanceof Number ) { // Numbers
            (key.length() > 0 ? js.key(key) : js).value(obj);
        }
        else if(obj instanceof Boolean) { // Booleans
            (key.length() > 0 ? js.key(key) : js).value(obj) ;
        }
    }

    private static JSONObject fromMap(JSONStringer js, String key, Map<String, Object> obj) throws JSONException {
        JSONObject ret = new JSONObject();

        // An empty key opens an anonymous object, as used for array elements. A non-empty key
        // opens a nested object under that key.
        if (key.length() > 0)
            js.key(key).object();
        else
            js.object();

        for( String keyin : obj.keySet()) {
            Object val = obj.get(keyin);
            // A null value throws NullPointerException here, and arrays must be Object[], not
            // primitive arrays.
            if( val.getClass().isArray()) { // JSON Array
                Object[] valarr = (Object[])val;
                // The array is written under its key, each element as a plain value.
                js.key(keyin).array();
                for(int i = 0; i < valarr.length; ++i)
                    fromObj(js, "", valarr[i]);
                js.endArray();
            }
            else if( val instanceof Map) // Other objects
                fromMap(js, keyin,(Map<String, Object>)val);
            else if( val instanceof String) // Strings
                fromObj(js, keyin, val);
            else if( val instanceof Number) // Integers
                fromObj(js, keyin, val);
            else if( val instanceof Boolean) // Booleans
                fromObj(js, keyin, val);
        }

        js.endObject();
        return ret;
    }


    /**
     * Creates a valid JSON string from a list of other elements.
     * @param obj The list of objects.
     * @return The correct JSON representation of the input as a String
     * @throws JSONException
     */

    public static String toJsonString(List<Object> obj) throws JSONException {
        JSONStringer js = new JSONStringer();

        js.array();
        for( Object o : obj){
            if( o instanceof Map) // Maps
                fromMap(js, "", (Map<String, Object>) o);
            else // Strings, Integers, Booleans and other primitive types
                fromObj(js, "", o);
        }
        js.endArray();

        return js.toString();
    }
}
