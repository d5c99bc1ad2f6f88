package ui;

/**
 * A response body as Checker names it; no members are called on it.
 */
public final class Bytes {
}
