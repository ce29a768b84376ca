/*
 * Scrolls the info dialog's view back to the owner's infoScrollY, using the value held at run time
 * rather than at construction.
 */
package com.MelreTor.AghaniKhalijya;

import android.widget.ScrollView;

final class SecondaryScrollRunnable implements Runnable {

    final Audio63296 audio;
    final ScrollView view;

    SecondaryScrollRunnable(Audio63296 audio, ScrollView scrollview)
    {
        super();
        this.audio = audio;
        view = scrollview;
    }

    @Override
    public final void run()
    {
        view.scrollTo(0, audio.infoScrollY);
    }
}
