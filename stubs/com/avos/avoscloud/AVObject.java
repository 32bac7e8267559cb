// Stand-in for the LeanCloud client's AVObject: objects are kept in this process (LocalStore), by
// class name and objectId. Not the real SDK.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVObject implements Parcelable {

    /** Marks a field removed by remove(key) until the next save. */
    private static final Object REMOVED = new Object();

    /** A pending increment(key), applied to the stored value on save. */
    private static final class Increment {
        final long amount;

        Increment(long amount) {
            this.amount = amount;
        }
    }

    final String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    /** Fields as last saved or read, with this object's unsaved changes applied. */
    final Map<String, Object> data = new HashMap<>();
    /** Unsaved changes: a value to set, REMOVED or an Increment. */
    private final Map<String, Object> changes = new LinkedHashMap<>();

    public AVObject(String className) {
        this.className = className;
    }

    /** A reference to a stored object; its fields are not read, but a save changes that object. */
    public static AVObject createWithoutData(String className, String objectId) {
        AVObject object = newInstance(className);
        object.objectId = objectId;
        return object;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        changes.put(key, value);
    }

    public void remove(String key) {
        data.remove(key);
        changes.put(key, REMOVED);
    }

    /** Adds 1 to the stored number at save time, so other writers' increments are kept. */
    public void increment(String key) {
        Object current = data.get(key);
        data.put(key, (current instanceof Number ? ((Number) current).longValue() : 0L) + 1);
        Object pending = changes.get(key);
        if (pending instanceof Increment) {
            changes.put(key, new Increment(((Increment) pending).amount + 1));
        } else if (pending instanceof Number) {
            changes.put(key, ((Number) pending).longValue() + 1);
        } else {
            changes.put(key, new Increment(1));
        }
    }

    /** The value; a pointer is returned as the object it points to. */
    public Object get(String key) {
        return fromStored(data.get(key));
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLong(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public double getDouble(String key) {
        Object value = data.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0d;
    }

    public boolean getBoolean(String key) {
        Object value = data.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public Date getDate(String key) {
        Object value = data.get(key);
        return value instanceof Date ? (Date) value : null;
    }

    /** The pointed-to object with its stored fields (as if included), or null. */
    @SuppressWarnings("unchecked")
    public <T extends AVObject> T getAVObject(String key) {
        Object value = get(key);
        return value instanceof AVObject ? (T) value : null;
    }

    public AVFile getAVFile(String key) {
        Object value = data.get(key);
        return value instanceof AVFile ? (AVFile) value : null;
    }

    @SuppressWarnings("rawtypes")
    public List getList(String key) {
        Object value = get(key);
        return value instanceof List ? (List) value : null;
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        final AVException error = saveNow();
        if (callback != null) {
            LocalStore.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(error);
                }
            });
        }
    }

    /** Reads the stored fields again (unsaved changes are dropped); callback on the main looper. */
    public void fetchInBackground(final GetCallback<AVObject> callback) {
        AVException error = null;
        synchronized (LocalStore.class) {
            Map<String, Object> record = LocalStore.find(className, objectId);
            if (record == null) {
                error = new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.");
            } else {
                changes.clear();
                load(record);
            }
        }
        final AVException result = error;
        if (callback != null) {
            LocalStore.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(AVObject.this, result);
                }
            });
        }
    }

    /** Deletes the stored object at once (there is no network to wait for). */
    public void deleteEventually() {
        LocalStore.delete(className, objectId);
    }

    /** Applies the unsaved changes to the stored object, creating it when it has no objectId. */
    AVException saveNow() {
        synchronized (LocalStore.class) {
            Map<String, Object> record;
            if (objectId == null) {
                record = LocalStore.create(className);
            } else {
                record = LocalStore.find(className, objectId);
                if (record == null) {
                    return new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.");
                }
            }
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                String key = change.getKey();
                Object value = change.getValue();
                if ("objectId".equals(key) || "createdAt".equals(key) || "updatedAt".equals(key)) {
                    continue;
                }
                if (value == REMOVED) {
                    record.remove(key);
                } else if (value instanceof Increment) {
                    Object stored = record.get(key);
                    long amount = ((Increment) value).amount;
                    if (stored instanceof Double || stored instanceof Float) {
                        record.put(key, ((Number) stored).doubleValue() + amount);
                    } else {
                        record.put(key, (stored instanceof Number ? ((Number) stored).longValue() : 0L) + amount);
                    }
                } else {
                    record.put(key, toStored(value));
                }
            }
            if (!changes.isEmpty() || !record.containsKey("updatedAt")) {
                record.put("updatedAt", new Date());
            }
            changes.clear();
            load(record);
            return null;
        }
    }

    /** Replaces this object's fields with the stored record's. */
    void load(Map<String, Object> record) {
        data.clear();
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List) {
                value = new ArrayList<Object>((List<?>) value);
            } else if (value instanceof Map) {
                value = new HashMap<Object, Object>((Map<?, ?>) value);
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            data.put(entry.getKey(), value);
        }
        objectId = (String) record.get("objectId");
        createdAt = (Date) data.get("createdAt");
        updatedAt = (Date) data.get("updatedAt");
    }

    /** An AVUser for the user class, a plain AVObject otherwise. */
    static AVObject newInstance(String className) {
        return LocalStore.USER_CLASS.equals(className) ? new AVUser() : new AVObject(className);
    }

    /** The stored object as a new instance, or an unread reference when it is not stored. */
    static AVObject fromStore(String className, String objectId) {
        synchronized (LocalStore.class) {
            Map<String, Object> record = LocalStore.find(className, objectId);
            AVObject object = newInstance(className);
            if (record == null) {
                object.objectId = objectId;
            } else {
                object.load(record);
            }
            return object;
        }
    }

    /** Objects become pointers (an unsaved one is saved first); lists are copied. */
    static Object toStored(Object value) {
        if (value instanceof AVObject) {
            AVObject object = (AVObject) value;
            if (object.objectId == null) {
                object.saveNow();
            }
            return new LocalStore.Pointer(object.className, object.objectId);
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(toStored(item));
            }
            return copy;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** Pointers become objects, also inside lists. */
    static Object fromStored(Object value) {
        if (value instanceof LocalStore.Pointer) {
            LocalStore.Pointer pointer = (LocalStore.Pointer) value;
            return fromStore(pointer.className, pointer.objectId);
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(fromStored(item));
            }
            return copy;
        }
        return value;
    }

    // Parcelable: only class name and objectId travel; the fields are read back from the store.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        dest.writeString(objectId);
    }

    public static final Creator<AVObject> CREATOR = new Creator<AVObject>() {
        @Override
        public AVObject createFromParcel(Parcel source) {
            return fromStore(source.readString(), source.readString());
        }

        @Override
        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };
}
