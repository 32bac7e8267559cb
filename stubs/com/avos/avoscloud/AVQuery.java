// Stand-in for the LeanCloud client's AVQuery: filters, orders, pages and counts the objects kept
// in this process (LocalStore). Not the real SDK.
package com.avos.avoscloud;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {

    private static final int EQUAL = 0;
    private static final int GREATER = 1;
    private static final int MATCHES_QUERY = 2;
    private static final int CONTAINED_IN = 3;

    private static final class Condition {
        final String key;
        final int op;
        final Object value;

        Condition(String key, int op, Object value) {
            this.key = key;
            this.op = op;
            this.value = value;
        }
    }

    private final String className;
    private final List<Condition> conditions = new ArrayList<>();
    private String orderKey;
    /** The backend's default page size when limit is not set. */
    private int limit = 100;
    private int skip;

    public AVQuery(String className) {
        this.className = className;
    }

    /** An AVObject value matches a pointer to it; numbers match by value. */
    public AVQuery<T> whereEqualTo(String key, Object value) {
        conditions.add(new Condition(key, EQUAL, normalize(value)));
        return this;
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        conditions.add(new Condition(key, GREATER, normalize(value)));
        return this;
    }

    /** The key must point to an object of the inner query's class that the inner query matches. */
    public AVQuery<T> whereMatchesQuery(String key, AVQuery<?> query) {
        conditions.add(new Condition(key, MATCHES_QUERY, query));
        return this;
    }

    /** The value must equal one of the values (AVObjects match pointers to them). */
    public AVQuery<T> whereContainedIn(String key, Collection<?> values) {
        List<Object> normalized = new ArrayList<>();
        for (Object value : values) {
            normalized.add(normalize(value));
        }
        conditions.add(new Condition(key, CONTAINED_IN, normalized));
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        orderKey = key;
        return this;
    }

    /** Pointed-to objects are always read in full here, so there is nothing to include. */
    public AVQuery<T> include(String key) {
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    public void findInBackground(final FindCallback<T> callback) {
        // Matches are read and ordered at call time, and the callback gets null as its error every
        // time; the LeanCloud client runs the query against its server later and can pass an
        // AVException.
        final List<T> results = results();
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(results, null);
            }
        });
    }

    /** Counts every match; limit and skip do not apply. */
    public void countInBackground(final CountCallback callback) {
        // The count is taken at once and never fails here, unlike in the client, whose server
        // request can fail.
        final int count = matching().size();
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(count, null);
            }
        });
    }

    /** The matches at once (a blocking call: the client runs it off the main thread). */
    public List<T> find() throws AVException {
        // Never throws in this stub, whereas the client's blocking find throws AVException when
        // the request fails.
        return results();
    }

    @SuppressWarnings("unchecked")
    private List<T> results() {
        synchronized (LocalStore.class) {
            List<Map<String, Object>> records = matching();
            if (orderKey != null) {
                Collections.sort(records, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> a, Map<String, Object> b) {
                        Integer c = compareValues(b.get(orderKey), a.get(orderKey));
                        if (c != null) return c;
                        // A missing value sorts after every present one.
                        return (a.get(orderKey) == null ? 1 : 0) - (b.get(orderKey) == null ? 1 : 0);
                    }
                });
            }
            List<T> results = new ArrayList<>();
            for (int i = Math.max(skip, 0); i < records.size() && results.size() < limit; i++) {
                AVObject object = AVObject.newInstance(className);
                object.load(records.get(i));
                results.add((T) object);
            }
            return results;
        }
    }

    private List<Map<String, Object>> matching() {
        synchronized (LocalStore.class) {
            List<Map<String, Object>> records = new ArrayList<>();
            for (Map<String, Object> record : LocalStore.all(className)) {
                if (matches(record)) {
                    records.add(record);
                }
            }
            return records;
        }
    }

    private boolean matches(Map<String, Object> record) {
        for (Condition condition : conditions) {
            Object value = record.get(condition.key);
            if (condition.op == EQUAL) {
                if (!valuesEqual(value, condition.value)) return false;
            } else if (condition.op == CONTAINED_IN) {
                boolean found = false;
                for (Object item : (List<?>) condition.value) {
                    found |= valuesEqual(value, item);
                }
                if (!found) return false;
            } else if (condition.op == GREATER) {
                Integer c = compareValues(value, condition.value);
                if (c == null || c <= 0) return false;
            } else {
                AVQuery<?> inner = (AVQuery<?>) condition.value;
                if (!(value instanceof LocalStore.Pointer)) return false;
                LocalStore.Pointer pointer = (LocalStore.Pointer) value;
                if (!pointer.className.equals(inner.className)) return false;
                Map<String, Object> target = LocalStore.find(pointer.className, pointer.objectId);
                if (target == null || !inner.matches(target)) return false;
            }
        }
        return true;
    }

    private static Object normalize(Object value) {
        if (value instanceof AVObject) {
            AVObject object = (AVObject) value;
            return object.objectId == null ? null : new LocalStore.Pointer(object.className, object.objectId);
        }
        return value;
    }

    private static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) return a == b;
        Integer c = compareValues(a, b);
        return c != null ? c == 0 : a.equals(b);
    }

    /** Numbers, dates, strings and booleans compare; anything else gives null. */
    private static Integer compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                // NaN or infinity
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            long x = ((Date) a).getTime();
            long y = ((Date) b).getTime();
            return x < y ? -1 : (x == y ? 0 : 1);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return null;
    }
}
