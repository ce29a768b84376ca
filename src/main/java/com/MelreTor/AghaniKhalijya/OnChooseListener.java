package com.MelreTor.AghaniKhalijya;

/**
 * Told by ActivityChooserModel when an activity is chosen.
 */
public interface OnChooseListener {

    /**
     * @return <code>true</code> if the choice was handled here, so the model neither returns an
     *         intent nor records the choice
     */
    public boolean onChooseActivity();
}
