/*
 * The single instance lives in Holder and is built when Holder is first used; the private
 * constructor keeps others from making one.
 */
package com.valtavel.ssalmy;

/**
 * The app's own plain key store, created once at startup. This app sets no keys in it.
 */
public final class PlainKeys {

    static final class Holder {
        static final PlainKeys INSTANCE = new PlainKeys();
    }

    private PlainKeys() {
    }
}
