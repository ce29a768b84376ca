/*
 * Has no state; the byte constructor ignores its argument and delegates to the private one.
 */
package com.MelreTor.AghaniKhalijya;

public final class SharedState {

    SharedState(byte ignored) {
        this();
    }

    private SharedState() {
    }
}
