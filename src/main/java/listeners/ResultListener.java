package listeners;

import results.ResultError;

/**
 * Receives what a publisher hands out: each result, an error when the work failed, and the end
 * of the work.
 */
public interface ResultListener {
    void onResult(Object o);

    void onError(ResultError error);

    void onComplete();
}
