/*
 * Pairs a ResolveInfo with a mutable float weight so that entries sort by weight, highest first.
 * Equality and hash code look only at the weight, so entries for different ResolveInfos with equal
 * weights are equal. The manager field is stored but not read here.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {

    public final ResolveInfo resolveInfo;

    public float weight;
    final ActivityChooserModel manager;

    public WeightedResolveInfo (final ActivityChooserModel manager_param,
      final ResolveInfo resolveInfo_param) {
        super();
        this.manager = manager_param;
        this.resolveInfo = resolveInfo_param;
    }

    @Override
    public final int compareTo (final Object other) {
        // Note -- only for descending order!
        return (Float.floatToIntBits(((WeightedResolveInfo)other).weight) -
          Float.floatToIntBits(this.weight));
    }

    @Override
    public final boolean equals (final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WeightedResolveInfo other = (WeightedResolveInfo) obj;
        if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return (31 + Float.floatToIntBits(this.weight));
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("resolveInfo:").append(resolveInfo.toString());
        // new BigDecimal(float) prints the exact binary value, so a weight of 0.1f appears as
        // 0.100000001490116119384765625.
        builder.append("; weight:").append(new BigDecimal(this.weight));
        builder.append("]");
        return builder.toString();
    }

}
