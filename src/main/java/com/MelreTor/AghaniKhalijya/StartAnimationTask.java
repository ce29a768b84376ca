/*
 * Starts an animation on a view later, holding the view only weakly so the pending task does not
 * keep it alive. run does nothing once the view is collected, when the animation is null, or when
 * the view's visibility is 8.
 */
package com.MelreTor.AghaniKhalijya;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class StartAnimationTask implements Runnable {
    private final WeakReference viewRef;
    private final Animation animation;

    public StartAnimationTask(View view, Animation animation) {
        viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = (View) viewRef.get();
        Animation animation = this.animation;
        if (view != null && animation != null && view.getVisibility() != 8) {
            view.startAnimation(animation);
        }
    }
}
