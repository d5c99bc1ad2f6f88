// Stand-in for com.google.firebase.storage.FileDownloadTask (Cloud Storage for Firebase client).
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
    }

    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
