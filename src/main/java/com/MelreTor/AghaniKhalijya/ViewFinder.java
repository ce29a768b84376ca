/*
 * A single static helper over View.findViewById, which searches view and all of its descendants.
 */
package com.MelreTor.AghaniKhalijya;

import android.view.View;

/**
 * Finds the view a banner goes into.
 */
public final class ViewFinder {

    /**
     * @return the view with the given id in view's hierarchy, or null
     */
    static View find(View view, int id) {
        return view.findViewById(id);
    }
}
