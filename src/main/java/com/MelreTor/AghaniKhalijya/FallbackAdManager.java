/*
 * Keeps a set of static ad network slots, forwards activity lifecycle calls to each slot that is
 * set, and, as a FallbackListener, chooses a network to fill a banner. All fields are static, so
 * every instance and every activity share the slots and currentFallbackIndex. resetFallback sets
 * the index back to 0, and each showNextFallback call moves it forward by one before scanning up
 * to maxFallbackIndex. Of the slots, only leadBoltNetwork is assigned in this class, lazily during
 * that scan, so lifecycle calls reach a network only after it has been created there.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Activity;
import android.view.View;

public final class FallbackAdManager
        implements FallbackListener {

    /**
     * A constant false that feeds both the bound computed in the static block and the match test
     * in showNextFallback.
     */
    private static final boolean leadBoltEnabled = false;
    private static final boolean debug = false;
    /**
     * The highest index showNextFallback scans, set once in the static block.
     */
    private static final int maxFallbackIndex;
    /**
     * Network slots. Each lifecycle method checks every slot for null and forwards to the slots in
     * the order they are declared here.
     */
    private static NoOpAdNetwork mainNetwork;
    private static int fallbackIndex1 = -1;
    private static int fallbackIndex2 = -1;
    private static int fallbackIndex3 = -1;
    private static int fallbackIndex4 = -1;
    private static int fallbackIndex5 = -1;
    private static int fallbackIndex6 = 0;
    private static int fallbackIndex7 = -1;
    private static int fallbackIndex8 = -1;
    private static int fallbackIndex9 = -1;
    private static NoOpAdNetwork backupNetwork;
    private static NoOpAdNetwork reserveNetwork;
    private static NoOpAdNetwork stubNetwork;
    private static NoOpAdNetwork alternateNetwork;
    private static NoOpAdNetwork leadBoltNetwork;
    private static NoOpAdNetwork extraNetwork;
    private static NoOpAdNetwork noOpNetwork;
    private static NoOpAdNetwork spareNetwork;
    private static int fallbackIndex10 = -1;
    private static int fallbackIndex11 = -1;
    private static int fallbackIndex12 = -1;
    private static int fallbackIndex13 = -1;
    private static int fallbackIndex14 = -1;
    private static int fallbackIndex15 = -1;
    private static int fallbackIndex16 = -1;
    private static int fallbackIndex17 = -1;
    private static int fallbackIndex18 = -1;
    private static int fallbackIndex19 = -1;
    private static NoOpAdNetwork inactiveNetwork;
    private static int fallbackIndex20 = -1;
    private static int fallbackIndex21 = -1;
    private static int fallbackIndex22 = -1;
    private static int fallbackIndex23 = -1;
    private static int fallbackIndex24 = -1;
    private static int fallbackIndex25 = -1;
    private static int fallbackIndex26 = -1;
    private static int fallbackIndex27 = -1;
    private static int fallbackIndex28 = -1;
    private static NoOpAdNetwork auxiliaryNetwork;
    private static NoOpAdNetwork dummyNetwork;
    private static NoOpAdNetwork emptyNetwork;
    private static NoOpAdNetwork lastNetwork;
    /**
     * Index of the last fallback position tried. It starts at 0 and is shared by all instances.
     */
    private static int currentFallbackIndex;
    private static boolean initialized = false;

    static {
        // With the flag false this is max(0, 9) = 9, and with it true it is max(1, 9), still 9.
        maxFallbackIndex = Math.max(leadBoltEnabled ? 1 : 0, 9);
    }

    /**
     * Passes onCreate to every non-null slot, from mainNetwork first to lastNetwork last.
     */
    static void onCreate(Activity activity) {
        if (mainNetwork != null) {
            mainNetwork.onCreate(activity);
        }
        if (backupNetwork != null) {
            backupNetwork.onCreate(activity);
        }
        if (reserveNetwork != null) {
            reserveNetwork.onCreate(activity);
        }
        if (stubNetwork != null) {
            stubNetwork.onCreate(activity);
        }
        if (alternateNetwork != null) {
            alternateNetwork.onCreate(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onCreate(activity);
        }
        if (extraNetwork != null) {
            extraNetwork.onCreate(activity);
        }
        if (noOpNetwork != null) {
            noOpNetwork.onCreate(activity);
        }
        if (spareNetwork != null) {
            spareNetwork.onCreate(activity);
        }
        if (inactiveNetwork != null) {
            inactiveNetwork.onCreate(activity);
        }
        if (auxiliaryNetwork != null) {
            auxiliaryNetwork.onCreate(activity);
        }
        if (dummyNetwork != null) {
            dummyNetwork.onCreate(activity);
        }
        if (emptyNetwork != null) {
            emptyNetwork.onCreate(activity);
        }
        if (lastNetwork != null) {
            lastNetwork.onCreate(activity);
        }
    }

    static void onStart() {
        if (mainNetwork != null) {
            NoOpAdNetwork network = mainNetwork;
        }
        if (backupNetwork != null) {
            NoOpAdNetwork network = backupNetwork;
        }
        if (reserveNetwork != null) {
            NoOpAdNetwork network = reserveNetwork;
        }
        if (stubNetwork != null) {
            NoOpAdNetwork network = stubNetwork;
        }
        if (alternateNetwork != null) {
            NoOpAdNetwork network = alternateNetwork;
        }
        if (leadBoltNetwork != null) {
            NoOpAdNetwork network = leadBoltNetwork;
        }
        if (extraNetwork != null) {
            NoOpAdNetwork network = extraNetwork;
        }
        if (noOpNetwork != null) {
            NoOpAdNetwork network = noOpNetwork;
        }
        if (spareNetwork != null) {
            NoOpAdNetwork network = spareNetwork;
        }
        if (inactiveNetwork != null) {
            NoOpAdNetwork network = inactiveNetwork;
        }
        if (auxiliaryNetwork != null) {
            NoOpAdNetwork network = auxiliaryNetwork;
        }
        if (dummyNetwork != null) {
            NoOpAdNetwork network = dummyNetwork;
        }
        if (emptyNetwork != null) {
            NoOpAdNetwork network = emptyNetwork;
        }
        if (lastNetwork != null) {
            NoOpAdNetwork network = lastNetwork;
        }
    }

    /**
     * Uses the same order and null checks as onCreate, passing onResume.
     */
    static void onResume(Activity activity) {
        if (mainNetwork != null) {
            mainNetwork.onResume(activity);
        }
        if (backupNetwork != null) {
            backupNetwork.onResume(activity);
        }
        if (reserveNetwork != null) {
            reserveNetwork.onResume(activity);
        }
        if (stubNetwork != null) {
            stubNetwork.onResume(activity);
        }
        if (alternateNetwork != null) {
            alternateNetwork.onResume(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onResume(activity);
        }
        if (extraNetwork != null) {
            extraNetwork.onResume(activity);
        }
        if (noOpNetwork != null) {
            noOpNetwork.onResume(activity);
        }
        if (spareNetwork != null) {
            spareNetwork.onResume(activity);
        }
        if (inactiveNetwork != null) {
            inactiveNetwork.onResume(activity);
        }
        if (auxiliaryNetwork != null) {
            auxiliaryNetwork.onResume(activity);
        }
        if (dummyNetwork != null) {
            dummyNetwork.onResume(activity);
        }
        if (emptyNetwork != null) {
            emptyNetwork.onResume(activity);
        }
        if (lastNetwork != null) {
            lastNetwork.onResume(activity);
        }
    }

    static void onStop() {
        if (mainNetwork != null) {
            NoOpAdNetwork network = mainNetwork;
        }
        if (backupNetwork != null) {
            NoOpAdNetwork network = backupNetwork;
        }
        if (reserveNetwork != null) {
            NoOpAdNetwork network = reserveNetwork;
        }
        if (stubNetwork != null) {
            NoOpAdNetwork network = stubNetwork;
        }
        if (alternateNetwork != null) {
            NoOpAdNetwork network = alternateNetwork;
        }
        if (leadBoltNetwork != null) {
            NoOpAdNetwork network = leadBoltNetwork;
        }
        if (extraNetwork != null) {
            NoOpAdNetwork network = extraNetwork;
        }
        if (noOpNetwork != null) {
            NoOpAdNetwork network = noOpNetwork;
        }
        if (spareNetwork != null) {
            NoOpAdNetwork network = spareNetwork;
        }
        if (inactiveNetwork != null) {
            NoOpAdNetwork network = inactiveNetwork;
        }
        if (auxiliaryNetwork != null) {
            NoOpAdNetwork network = auxiliaryNetwork;
        }
        if (dummyNetwork != null) {
            NoOpAdNetwork network = dummyNetwork;
        }
        if (emptyNetwork != null) {
            NoOpAdNetwork network = emptyNetwork;
        }
        if (lastNetwork != null) {
            NoOpAdNetwork network = lastNetwork;
        }
    }

    /**
     * Uses the same order and null checks as onCreate, passing onPause.
     */
    static void onPause(Activity activity) {
        if (mainNetwork != null) {
            mainNetwork.onPause(activity);
        }
        if (backupNetwork != null) {
            backupNetwork.onPause(activity);
        }
        if (reserveNetwork != null) {
            reserveNetwork.onPause(activity);
        }
        if (stubNetwork != null) {
            stubNetwork.onPause(activity);
        }
        if (alternateNetwork != null) {
            alternateNetwork.onPause(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onPause(activity);
        }
        if (extraNetwork != null) {
            extraNetwork.onPause(activity);
        }
        if (noOpNetwork != null) {
            noOpNetwork.onPause(activity);
        }
        if (spareNetwork != null) {
            spareNetwork.onPause(activity);
        }
        if (inactiveNetwork != null) {
            inactiveNetwork.onPause(activity);
        }
        if (auxiliaryNetwork != null) {
            auxiliaryNetwork.onPause(activity);
        }
        if (dummyNetwork != null) {
            dummyNetwork.onPause(activity);
        }
        if (emptyNetwork != null) {
            emptyNetwork.onPause(activity);
        }
        if (lastNetwork != null) {
            lastNetwork.onPause(activity);
        }
    }

    static void onDestroy() {
    }

    /**
     * Sends the scan back to the start, so the next showNextFallback begins at index 1.
     */
    @Override
    public final void resetFallback() {
        String message = "resetting mCurrentFallbackIndex from " + currentFallbackIndex + " to 0";
        currentFallbackIndex = 0;
    }

    /**
     * Does nothing when view is null, and the index is then left unchanged.
     */
    @Override
    public final void showNextFallback(Activity activity, View view) {
        if (view != null) {
            String currentMessage = "getNextFallbackNetwork - mCurrentFallbackIndex is: " + currentFallbackIndex;
            String startMessage = "getNextFallbackNetwork starting from: " + (currentFallbackIndex + 1);
            // network stays null unless the scan matches, and each later step checks it for null.
            AdNetwork network = null;
            // The index is stored as currentFallbackIndex + 1 before the scan, so every call with
            // a view advances it by exactly one, whatever the scan finds: after resetFallback, the
            // calls store 1, 2, 3 and so on. Once it is 9, the next call starts at 10, above
            // maxFallbackIndex, so the loop body does not run.
            int i = currentFallbackIndex + 1;
            currentFallbackIndex = i;
            View bannerView;
            // Walk the remaining indices until a configured network matches
            while (i <= maxFallbackIndex) {
                // A match creates leadBoltNetwork on first use and reuses it afterwards, and break
                // leaves the loop with network set.
                if (leadBoltEnabled && i == -1) {
                    if (leadBoltNetwork == null) {
                        leadBoltNetwork = new NoOpAdNetwork();
                    }
                    network = leadBoltNetwork;
                    String choiceMessage = "chose LeadBolt, index: " + i;
                    break;
                }
                // The local i advances only inside the scan; currentFallbackIndex keeps the value
                // stored before the loop.
                i++;
            }
            // Before it shows anything, the chosen network gets this manager as its
            // fallbackListener and is flagged as a fallback.
            if (network != null) {
                network.fallbackListener = this;
                network.isFallback = true;
            }
            // The banner is shown only when a network was chosen and ViewFinder finds its banner
            // view id inside view. Otherwise the call ends with nothing shown.
            if (network != null && (bannerView = ViewFinder.find(view, network.getBannerViewId())) != null) {
                network.showBanner(activity, bannerView);
                return;
            }
        }
    }
}
