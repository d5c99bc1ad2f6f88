package net.eltaria;

/**
 * A request as Call, Checker and Interceptor name it; they call no members on it.
 */
public final class Request {
}
