// Stand-in for the Firebase Realtime Database server (a service that can't be had here): the
// whole tree is kept as one JSON file, database.json, in the folder that the system property
// "firebase.local.dir" names (default: <java.io.tmpdir>/firebase-local), so what one run writes
// another reads. Listeners are called on the main thread, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class LocalStore {

    static final List<Object[]> listeners = new ArrayList<>();

    private LocalStore() {
    }

    /** The folder that holds the data; the storage stand-in keeps its files below it too. */
    public static File folder() {
        String dir = System.getProperty("firebase.local.dir");
        if (dir == null || dir.isEmpty()) {
            dir = new File(System.getProperty("java.io.tmpdir"), "firebase-local").getPath();
        }
        return new File(dir);
    }

    private static File file() {
        return new File(folder(), "database.json");
    }

    private static synchronized JSONObject readTree() {
        try {
            File f = file();
            if (!f.exists()) {
                return new JSONObject();
            }
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file(), e);
        }
    }

    /** The value at the path (a JSONObject, a plain value or null). */
    static synchronized Object read(List<String> path) {
        Object node = readTree();
        for (String key : path) {
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).opt(key);
        }
        return node;
    }

    /** Replaces the value at the path; null removes it. Listeners on related paths are told. */
    static void write(List<String> path, Object value) {
        synchronized (LocalStore.class) {
            JSONObject root = readTree();
            try {
                JSONObject node = root;
                for (String key : path.subList(0, path.size() - 1)) {
                    JSONObject next = node.optJSONObject(key);
                    if (next == null) {
                        next = new JSONObject();
                        node.put(key, next);
                    }
                    node = next;
                }
                node.put(path.get(path.size() - 1), value);
                File f = file();
                f.getParentFile().mkdirs();
                File tmp = new File(f.getPath() + ".tmp");
                Files.write(tmp.toPath(), root.toString(2).getBytes(StandardCharsets.UTF_8));
                if (!tmp.renameTo(f)) {
                    throw new IllegalStateException("cannot replace " + f);
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot write " + file(), e);
            }
        }
        List<Object[]> toTell = new ArrayList<>();
        synchronized (listeners) {
            for (Object[] entry : listeners) {
                if (related(path, ((DatabaseReference) entry[0]).path)) {
                    toTell.add(entry);
                }
            }
        }
        for (Object[] entry : toTell) {
            deliver((DatabaseReference) entry[0], (ValueEventListener) entry[1]);
        }
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** Posts the current value at the reference to the listener, if it is still registered then. */
    static void deliver(DatabaseReference ref, ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (listeners) {
                boolean registered = false;
                for (Object[] entry : listeners) {
                    registered |= entry[0] == ref && entry[1] == listener;
                }
                if (!registered) {
                    return;
                }
            }
            DataSnapshot snapshot;
            try {
                snapshot = new DataSnapshot(read(ref.path));
            } catch (RuntimeException e) {
                listener.onCancelled(new DatabaseError());
                return;
            }
            listener.onDataChange(snapshot);
        });
    }

    /** Java value (bean, string, number) to its JSON form. */
    static Object toJson(Object value) {
        try {
            if (value == null) {
                return null;
            }
            if (value instanceof String || value instanceof Number) {
                return value;
            }
            JSONObject o = new JSONObject();
            for (Method m : value.getClass().getMethods()) {
                String name = propertyName(m.getName(), "get");
                if (name != null && m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                        && m.getDeclaringClass() != Object.class) {
                    o.putOpt(name, toJson(m.invoke(value)));
                }
            }
            return o;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot store " + value.getClass().getName(), e);
        }
    }

    /** JSON value to an instance of the class (beans through their public setters). */
    @SuppressWarnings("unchecked")
    static <T> T fromJson(Object json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            if (type == String.class) {
                return (T) String.valueOf(json);
            }
            if (type == int.class) {
                return (T) Integer.valueOf(((Number) json).intValue());
            }
            T bean = type.getDeclaredConstructor().newInstance();
            JSONObject o = (JSONObject) json;
            for (Method m : type.getMethods()) {
                String name = propertyName(m.getName(), "set");
                if (name != null && m.getParameterCount() == 1 && o.has(name)) {
                    m.invoke(bean, fromJson(o.get(name), m.getParameterTypes()[0]));
                }
            }
            return bean;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read " + json + " as " + type.getName(), e);
        }
    }

    // "getRingtone_path" -> "ringtone_path" (the real client's naming)
    private static String propertyName(String method, String prefix) {
        if (!method.startsWith(prefix) || method.length() == prefix.length()
                || !Character.isUpperCase(method.charAt(prefix.length()))) {
            return null;
        }
        return Character.toLowerCase(method.charAt(prefix.length())) + method.substring(prefix.length() + 1);
    }
}
