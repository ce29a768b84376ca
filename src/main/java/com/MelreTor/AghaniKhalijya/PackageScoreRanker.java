/*
 * Ranks candidate activities by past use. Each candidate's weight is reset to 0 and indexed by
 * package name. History entries, walked from the end of the list, then add their weights times a
 * shrinking factor. Finally the list is sorted by the candidates' own ordering.
 */
package com.MelreTor.AghaniKhalijya;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PackageScoreRanker implements ListsCallback {

    private final Map scores;

    final ActivityChooserModel host;

    private PackageScoreRanker(ActivityChooserModel model) {

        host = model;
        scores = new HashMap();
    }

    PackageScoreRanker(ActivityChooserModel model, byte b) {
        this(model);
    }

    public final void onListsLoaded(List availableActivities, List histList) {
        Map packageMap = scores;
        // The map is reused across calls, so it is cleared first; two activities from one package
        // collide and only the later one receives history weight.
        packageMap.clear();
        int size = availableActivities.size();
        for (int i = 0; i < size; i++) {
            WeightedResolveInfo info = (WeightedResolveInfo) availableActivities.get(i);
            info.weight = 0.0F;
            String packageName = info.resolveInfo.activityInfo.packageName;
            packageMap.put(packageName, info);
        }
        int short_size = histList.size();
        float lastWeight = 1.0F;
        // newest history entries count most; each older one is damped by 0.95
        for (int i = short_size - 1; i >= 0; i--) {
            ActivityTimeWeight activityWeight = (ActivityTimeWeight) histList.get(i);
            String fullWeight = activityWeight.component.getPackageName();
            WeightedResolveInfo info = (WeightedResolveInfo) packageMap.get(fullWeight);
            if (info != null) {
                float f = info.weight;
                f += activityWeight.weight * lastWeight;
                info.weight = f;
                // The factor shrinks only when an entry matches a candidate, so unmatched history
                // does not damp later entries. Two matching entries of weight 1 sum to 1 + 0.95 =
                // 1.95.
                lastWeight *= 0.95F;
            }
        }
        Collections.sort(availableActivities);
    }
}
