package app.selrera;

import android.content.Context;
import android.util.Log;

import flicsdk.FlicButton;

/** Called by ApplicationClass.onCreate: init makes the Flic manager and channels, start reconnects the paired buttons. */
public abstract class FlicSetup {

    public static void init(Context ctx) {
        FlicManager.getFlicClient(ctx);
        FlicNotifier.reloadChannels(ctx);
    }

    public static void start(Context ctx) {
        for (FlicButton b : FlicManager.getFlicClient(ctx).getButtons()) {
            try {
                b.connect();
            } catch (SecurityException e) {
                Log.w("FlicSetup", "No Bluetooth permission to connect " + b.getAddress(), e);
            }
            FlicPress.attachListener(ctx, b);
        }
    }
}
