// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database client):
// a path in the tree that LocalStore keeps on this machine.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatabaseReference {

    final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                p.add(key);
            }
        }
        return new DatabaseReference(p);
    }

    public void setValue(Object value) {
        LocalStore.write(path, LocalStore.toJson(value));
    }

    public void removeValue() {
        LocalStore.write(path, null);
    }

    /** The listener gets the current value now and again after every change under this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (LocalStore.listeners) {
            LocalStore.listeners.add(new Object[]{this, listener});
        }
        LocalStore.deliver(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (LocalStore.listeners) {
            for (Iterator<Object[]> it = LocalStore.listeners.iterator(); it.hasNext(); ) {
                Object[] entry = it.next();
                if (entry[1] == listener && ((DatabaseReference) entry[0]).path.equals(path)) {
                    it.remove();
                }
            }
        }
    }
}
