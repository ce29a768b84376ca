/*
 * Scrolls the info dialog's scroll view to the owner's infoScrollY. The offset is read when the
 * runnable runs, not when it is built.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class PrimaryScrollRunnable implements Runnable {
    final Audio63293 audio;
    final ScrollView scrollView;

    PrimaryScrollRunnable(Audio63293 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.audio.infoScrollY);
    }
}
