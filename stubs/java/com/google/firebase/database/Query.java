// Stand-in for the Firebase Realtime Database query (firebase-database is not served by the registry).
// The whole database is one in-memory tree per process (maps keyed in Firebase key order; leaves String,
// Long, Double, Boolean or List). A write replaces the maps along its path, so snapshots never change.
// Queries order by key or by child and filter with equalTo/limitToLast; listeners fire on registration
// and after each write that changes what they see, always posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    static final Gson GSON = new Gson();
    private static final String BY_KEY = "$key";
    /** Firebase key order: 32-bit integer keys first, numerically, then the others as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };
    static Object sRoot;
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();

    final List<String> mPath;
    private final String mOrderBy;
    private final String mEqualTo;
    private final int mLimitToLast;

    Query(List<String> path, String orderBy, String equalTo, int limitToLast) {
        mPath = path;
        mOrderBy = orderBy;
        mEqualTo = equalTo;
        mLimitToLast = limitToLast;
    }

    /**
     * Replaces any earlier order here; Firebase throws IllegalArgumentException when a second
     * orderBy call is made on a query.
     */
    public Query orderByChild(String path) {
        return new Query(mPath, path, mEqualTo, mLimitToLast);
    }

    public Query orderByKey() {
        return new Query(mPath, BY_KEY, mEqualTo, mLimitToLast);
    }

    public Query equalTo(String value) {
        return new Query(mPath, mOrderBy, value, mLimitToLast);
    }

    /**
     * Takes any limit and replaces an earlier one. Firebase throws IllegalArgumentException for a
     * limit under 1 or for a second limit, while here a limit of 0 or less means no limit.
     */
    public Query limitToLast(int limit) {
        return new Query(mPath, mOrderBy, mEqualTo, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        register(listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        register(listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        register(listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        unregister(listener);
    }

    private boolean isPlain() {
        return mOrderBy == null && mEqualTo == null && mLimitToLast == 0;
    }

    private String spec() {
        return mPath + "|" + mOrderBy + "|" + mEqualTo + "|" + mLimitToLast;
    }

    String key() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    /** The children this query sees, in query order. */
    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> children() {
        Object node = at(sRoot, mPath);
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) list.addAll(((Map<String, Object>) node).entrySet());
        final List<String> by = mOrderBy == null || BY_KEY.equals(mOrderBy) ? null : Arrays.asList(mOrderBy.split("/"));
        if (by != null) Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                return compareValues(at(a.getValue(), by), at(b.getValue(), by)); // stable: ties stay in key order
            }
        });
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list) {
            if (mEqualTo == null || mEqualTo.equals(by == null ? e.getKey() : at(e.getValue(), by)))
                result.put(e.getKey(), e.getValue());
        }
        if (mLimitToLast > 0) while (result.size() > mLimitToLast) result.remove(result.keySet().iterator().next());
        return result;
    }

    private Object value() {
        if (isPlain()) return at(sRoot, mPath);
        LinkedHashMap<String, Object> children = children();
        return children.isEmpty() ? null : children;
    }

    private void register(Object listener, boolean once) {
        Registration r = new Registration(this, listener, once);
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.add(r);
            r.update(true);
        }
    }

    private void unregister(Object listener) {
        synchronized (REGISTRATIONS) {
            for (int i = REGISTRATIONS.size() - 1; i >= 0; i--) {
                Query q = REGISTRATIONS.get(i).mQuery;
                if (REGISTRATIONS.get(i).mListener == listener && q.mPath.equals(mPath) && (isPlain() || q.spec().equals(spec())))
                    REGISTRATIONS.remove(i);
            }
        }
    }

    /** Writes value (already plain) at path and tells the listeners. Clearing the root also drops all listeners. */
    static void write(List<String> path, Object value) {
        synchronized (REGISTRATIONS) {
            sRoot = with(sRoot, path, 0, value);
            // Firebase keeps listeners attached when data is deleted and sends them the empty
            // value. This stub drops them before the update loop, so none of them hears the clear.
            if (path.isEmpty() && value == null) REGISTRATIONS.clear();
            for (Registration r : new ArrayList<>(REGISTRATIONS)) r.update(false);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    static Object at(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
        return node;
    }

    /** An app value (model object, map, String, number, Boolean) as the tree stores it, mapped like Gson does. */
    static Object plain(Object value) {
        return value == null ? null : plain(GSON.toJsonTree(value));
    }

    private static Object plain(JsonElement e) {
        if (e.isJsonObject()) {
            TreeMap<String, Object> map = new TreeMap<>(KEYS);
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                Object v = plain(c.getValue());
                if (v != null) map.put(c.getKey(), v);
            }
            return map.isEmpty() ? null : map;
        }
        // Keeps a JSON array as one List leaf. Firebase stores an array as children keyed 0, 1, 2,
        // so there child("0"), getChildren() and child ordering reach its elements, while at()
        // here stops at the List.
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement c : e.getAsJsonArray()) list.add(plain(c));
            return list;
        }
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        double d = p.getAsDouble();
        long l = p.getAsLong();
        return d == l ? (Object) l : (Object) d;
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Firebase child order: missing, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra - rb;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    private static class Registration {
        final Query mQuery;
        final Object mListener;
        final boolean mOnce;
        Object mLast;

        Registration(Query query, Object listener, boolean once) {
            mQuery = query;
            mListener = listener;
            mOnce = once;
        }

        @SuppressWarnings("unchecked")
        void update(boolean first) {
            if (mListener instanceof ValueEventListener) {
                final Object value = mQuery.value();
                if (!first && Objects.equals(value, mLast)) return;
                mLast = value;
                post(new Runnable() {
                    @Override
                    public void run() {
                        ((ValueEventListener) mListener).onDataChange(new DataSnapshot(mQuery.key(), value));
                    }
                });
                return;
            }
            final ChildEventListener l = (ChildEventListener) mListener;
            Map<String, Object> old = first ? Collections.<String, Object>emptyMap() : (Map<String, Object>) mLast;
            LinkedHashMap<String, Object> now = mQuery.children();
            mLast = now;
            for (final Map.Entry<String, Object> e : old.entrySet()) {
                if (!now.containsKey(e.getKey())) post(new Runnable() {
                    @Override
                    public void run() {
                        l.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                    }
                });
            }
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                final String prev = previous;
                final Object before = old.get(e.getKey());
                if (before == null || !before.equals(e.getValue())) post(new Runnable() {
                    @Override
                    public void run() {
                        if (before == null) l.onChildAdded(snapshot, prev);
                        else l.onChildChanged(snapshot, prev);
                    }
                });
                previous = e.getKey();
            }
        }

        /** Runs the callback on the main looper unless the listener was removed (or a single event was delivered) first. */
        private void post(final Runnable callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (REGISTRATIONS) {
                        if (!REGISTRATIONS.contains(Registration.this)) return;
                        if (mOnce) REGISTRATIONS.remove(Registration.this);
                    }
                    callback.run();
                }
            });
        }
    }
}
