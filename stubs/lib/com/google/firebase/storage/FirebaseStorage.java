// Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage for Firebase client; the
// storage service can't be had here): objects are plain files under <folder>/storage, where
// <folder> is named by the system property "firebase.local.dir" (default:
// <java.io.tmpdir>/firebase-local, the folder the database stand-in uses), so what one run
// uploads another downloads.
package com.google.firebase.storage;

import com.google.firebase.database.LocalStore;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File folder() {
        return new File(LocalStore.folder(), "storage");
    }
}
