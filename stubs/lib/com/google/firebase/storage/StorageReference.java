// Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase client):
// an object path, kept as a file under FirebaseStorage.folder(). The copy is made when the call
// is made; its listeners are called afterwards on the main thread, as the real client does.
package com.google.firebase.storage;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String p = (path + "/" + pathString).replaceAll("/+", "/");
        return new StorageReference(p.startsWith("/") ? p.substring(1) : p);
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        try (InputStream in = open(uri)) {
            copy(in, new File(FirebaseStorage.folder(), path));
            task.succeed(new UploadTask.TaskSnapshot());
        } catch (Exception e) {
            task.fail(e);
        }
        return task;
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        File source = new File(FirebaseStorage.folder(), path);
        try {
            if (!source.isFile()) {
                throw new IOException("Object does not exist at location: /" + path);
            }
            try (InputStream in = new FileInputStream(source)) {
                copy(in, destinationFile);
                task.succeed(new FileDownloadTask.TaskSnapshot());
            }
        } catch (Exception e) {
            task.fail(e);
        }
        return task;
    }

    private static InputStream open(Uri uri) throws Exception {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        // the real client reads content:// uris through the app's content resolver
        Application app = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        InputStream in = app.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    private static void copy(InputStream in, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
    }
}
