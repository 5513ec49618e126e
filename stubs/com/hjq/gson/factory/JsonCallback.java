// Stand-in for the GsonFactory library (com.hjq.gson.factory): only the members this app calls.
package com.hjq.gson.factory;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonToken;

/**
 * Told when a JSON value does not fit the type it is read into.
 */
public interface JsonCallback {

    /**
     * @param typeToken the type the value was read into
     * @param fieldName the JSON path of the value, e.g. "$.data.name"
     * @param jsonToken the kind of value the JSON held
     */
    void onTypeException(TypeToken<?> typeToken, String fieldName, JsonToken jsonToken);
}
