package push;

/** Stand-in for the push SDK's continuation (OneSignal's Continue): receives an async result. */
public interface Callbacks<T> {
    void onResult(T value);

    /** A callback that ignores the result. */
    static <T> Callbacks<T> none() {
        return value -> { };
    }
}
