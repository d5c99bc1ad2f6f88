// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database client):
// the value read from LocalStore at one path.
package com.google.firebase.database;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            // the real client hands children over in key order
            keys.sort(null);
            for (String k : keys) {
                children.add(new DataSnapshot(o.opt(k)));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        return LocalStore.fromJson(value, valueType);
    }
}
