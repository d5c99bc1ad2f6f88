package net.eltaria;

import ui.Bytes;

/**
 * Decides whether a response's body, media type and status are acceptable.
 */
public interface Checker {
    boolean accepts(Bytes body);

    boolean matches(String mediaType);

    boolean checkCode(int status, String statusMessage);

    public interface Factory {
        Checker create(Request request, Params params);
    }
}
