/*
 * Holds a SharedState created once, when this class is initialized.
 */
package com.MelreTor.AghaniKhalijya;

final class SharedStateHolder {

    public static final SharedState INSTANCE = new SharedState((byte) 0);

}
