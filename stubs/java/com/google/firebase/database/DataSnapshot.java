// Stand-in for the Firebase Realtime Database snapshot (firebase-database is not served by the registry).
// getValue(Class) maps the stored map onto the class's fields with Gson, so keys match field names
// (the PascalCase keys the app's data uses: UserId, Lat, CreatedTime, FbId, ...).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public boolean exists() {
        return mValue != null;
    }

    /** A copy of the stored value: a Map, List, String, Long, Double, Boolean or null. */
    public Object getValue() {
        return Query.plain(mValue);
    }

    public <T> T getValue(Class<T> valueType) {
        return mValue == null ? null : Query.GSON.fromJson(Query.GSON.toJsonTree(mValue), valueType);
    }

    public DataSnapshot child(String path) {
        String[] keys = path.split("/");
        return new DataSnapshot(keys[keys.length - 1], Query.at(mValue, Arrays.asList(keys)));
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }

    /** The children in query order (key order for a plain reference). */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        if (!(mValue instanceof Map)) return Collections.emptyList();
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) mValue).entrySet())
            children.add(new DataSnapshot(e.getKey(), e.getValue()));
        return children;
    }
}
