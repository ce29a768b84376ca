/*
 * Has two calls: one resets the sequence, and the other shows its next step in the given activity
 * and view.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Activity;
import android.view.View;

/**
 * What an ad network asks of the fallback sequence when it cannot show its ad.
 */
public interface FallbackListener {

    void resetFallback();

    void showNextFallback(Activity activity, View view);
}
