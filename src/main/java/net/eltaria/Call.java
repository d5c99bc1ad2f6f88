package net.eltaria;

/**
 * A single request/response exchange that can be run asynchronously or cancelled.
 */
public interface Call extends Cloneable {
    interface Factory {
        Call newCall(Request request);
    }

    void enqueue(Callback callback);

    void cancel();
}
