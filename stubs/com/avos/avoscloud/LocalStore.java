// Stand-in helper for the LeanCloud client (no such class in the real SDK): the "cloud" data of
// this process, shared by AVObject, AVUser, AVQuery and AVFile. Nothing leaves the process.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocalStore {

    static final String USER_CLASS = "_User";

    /** Class name -> objectId -> record. A record maps field names to stored values. */
    private static final Map<String, Map<String, Map<String, Object>>> CLASSES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private LocalStore() {
    }

    /** A stored reference to another object (what put(key, avObject) keeps). */
    static final class Pointer {
        final String className;
        final String objectId;

        Pointer(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Pointer)) return false;
            Pointer p = (Pointer) o;
            return className.equals(p.className) && objectId.equals(p.objectId);
        }

        @Override
        public int hashCode() {
            return className.hashCode() * 31 + objectId.hashCode();
        }
    }

    /** 24 hex characters, the shape of a backend objectId. */
    static String newId() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The live record, or null when there is none. Callers hold the LocalStore lock. */
    static synchronized Map<String, Object> find(String className, String objectId) {
        Map<String, Map<String, Object>> table = CLASSES.get(className);
        return table == null || objectId == null ? null : table.get(objectId);
    }

    /** A new record with objectId, createdAt and updatedAt set. */
    static synchronized Map<String, Object> create(String className) {
        Map<String, Map<String, Object>> table = CLASSES.get(className);
        if (table == null) {
            table = new LinkedHashMap<>();
            CLASSES.put(className, table);
        }
        Date now = new Date();
        Map<String, Object> record = new HashMap<>();
        String id = newId();
        record.put("objectId", id);
        record.put("createdAt", now);
        record.put("updatedAt", new Date(now.getTime()));
        table.put(id, record);
        return record;
    }

    static synchronized void delete(String className, String objectId) {
        Map<String, Map<String, Object>> table = CLASSES.get(className);
        if (table != null && objectId != null) {
            table.remove(objectId);
        }
    }

    /** The live records of a class, in creation order. */
    static synchronized List<Map<String, Object>> all(String className) {
        Map<String, Map<String, Object>> table = CLASSES.get(className);
        return table == null ? new ArrayList<Map<String, Object>>()
                : new ArrayList<>(table.values());
    }

    /** Callbacks run on the main looper, always after the calling method has returned. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
