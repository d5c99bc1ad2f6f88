package listeners;

import java.util.ArrayList;
import java.util.List;

import results.ResultError;

/**
 * Hands each result, error and completion to every added listener. A listener added after a
 * result was published gets the last result at once, so a page created late still fills.
 */
public class ResultPublisher implements ResultListener {

    private final List<ResultListener> listeners = new ArrayList<>();
    private Object lastResult;

    public void addListener(ResultListener listener) {
        listeners.add(listener);
        if (lastResult != null) {
            listener.onResult(lastResult);
        }
    }

    @Override
    public void onResult(Object o) {
        lastResult = o;
        for (ResultListener listener : new ArrayList<>(listeners)) {
            listener.onResult(o);
        }
    }

    @Override
    public void onError(ResultError error) {
        for (ResultListener listener : new ArrayList<>(listeners)) {
            listener.onError(error);
        }
    }

    @Override
    public void onComplete() {
        for (ResultListener listener : new ArrayList<>(listeners)) {
            listener.onComplete();
        }
    }
}
