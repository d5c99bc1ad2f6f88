package net.eltaria;

import java.io.IOException;

/**
 * Receives the outcome of an enqueued call: exactly one of the two methods per result.
 */
public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response);
}
