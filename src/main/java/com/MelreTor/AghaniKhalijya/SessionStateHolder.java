/*
 * Holds a SessionState created once, when this class is initialized.
 */
package com.MelreTor.AghaniKhalijya;

final class SessionStateHolder {

    public static final SessionState INSTANCE = new SessionState((byte) 0);

}
