/*
 * Keeps one lazily created flicsdk.FlicManager for the process, and shutdownAll disconnects each
 * button it knows and then calls FlicPress.attachListener on that button.
 */
package app.selrera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import flicsdk.FlicButton;

public abstract class FlicManager {
    private static volatile flicsdk.FlicManager instance;

    public static flicsdk.FlicManager getFlicClient(Context ctx) {
        if (instance == null) {
            synchronized (FlicManager.class) {
                if (instance == null) {
                    // Double-checked locking on the volatile field; the client gets the
                    // application context and a main-looper Handler, so later calls with other
                    // contexts reuse it.
                    instance = flicsdk.FlicManager.create(ctx.getApplicationContext(), new Handler(Looper.getMainLooper()));
                }
            }
        }
        return instance;
    }

    public static void shutdownAll(Context ctx) {
        flicsdk.FlicManager client = getFlicClient(ctx);
        for (FlicButton b : client.getButtons()) {
            try {
                // A failed disconnect is swallowed so the loop still reaches every remaining
                // button.
                b.disconnect();
            } catch (Throwable ignored) {
            }
            FlicPress.attachListener(ctx, b);
        }
    }
}
