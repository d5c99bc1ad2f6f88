package net.eltaria;

/**
 * Holds shared constants; EMPTY overrides nothing, so it carries only default behaviour.
 */
public interface Defaults {

    /**
     * An instance that adds no behaviour of its own.
     */
    Defaults EMPTY = new Defaults() {
    };

    Holder HOLDER = Holder.INSTANCE;

    /**
     * Private constructor keeps INSTANCE the only Holder.
     */
    public final static class Holder {

        static final Holder INSTANCE = new Holder();

        private Holder() {
        }

    }

}
