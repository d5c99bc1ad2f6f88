// Stand-in for com.google.firebase.storage.StorageTask (Cloud Storage for Firebase client): the
// outcome of one transfer; listeners are called on the main thread, also when added after the
// transfer ended. The listener types stand in for com.google.android.gms.tasks'
// OnSuccessListener and OnFailureListener.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

public abstract class StorageTask<ResultT> {

    public interface OnSuccessListener<TResult> {
        void onSuccess(TResult result);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    private ResultT result;
    private Exception exception;

    void succeed(ResultT result) {
        this.result = result;
    }

    void fail(Exception exception) {
        this.exception = exception;
    }

    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
