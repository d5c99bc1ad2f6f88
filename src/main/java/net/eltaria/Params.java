package net.eltaria;

/**
 * The parameters Checker.Factory is given with a request; no members are called on them.
 */
public final class Params {
}
