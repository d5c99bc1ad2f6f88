package net.eltaria;

import java.io.Closeable;
import java.io.Flushable;

/**
 * Base for streams that must be both closed and flushed; it declares no members of its own.
 */
public abstract class ResourceStream implements Closeable, Flushable {
}
