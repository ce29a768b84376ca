/*
 * Callback that receives two loaded lists together, entries and subEntries, as raw Lists.
 */
package com.MelreTor.AghaniKhalijya;

import java.util.List;

public interface ListsCallback {

    public void onListsLoaded(List entries, List subEntries);
}
