/*
 * Has no state; the byte constructor ignores its argument and delegates to the private one.
 */
package com.MelreTor.AghaniKhalijya;

public final class SessionState {

    SessionState(byte ignored) {
        this();
    }

    private SessionState() {
    }
}
