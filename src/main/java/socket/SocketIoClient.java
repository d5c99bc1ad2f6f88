package socket;

import io.socket.emitter.Emitter;

/**
 * Names used by the app for the socket.io client (io.socket:socket.io-client).
 */
public final class SocketIoClient {
    private SocketIoClient() {
    }

    /**
     * A listener the socket accepts: {@code socket.on(event, listener)}.
     */
    public interface SocketEventListener extends Emitter.Listener {
    }
}
