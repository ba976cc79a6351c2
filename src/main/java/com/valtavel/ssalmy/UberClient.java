/*
 * Holder's static field creates the one instance when Holder is first initialized, and the private
 * constructor prevents any other.
 */
package com.valtavel.ssalmy;

/*
    Stand-in for the outside ride and sign-in service, which is not part of this project. It is a
    plain singleton that the app creates at startup; it signs in nobody and calls no server.
*/
public final class UberClient {

    static final class Holder {
        static final UberClient INSTANCE = new UberClient();
    }

    private UberClient() {
    }
}
