package net.eltaria;

/**
 * A response as Callback and Interceptor name it; they call no members on it.
 */
public final class Response {
}
