/*
 * Immutable value pairing an activity component with a time and a float weight, with value-based
 * equality, hashing and a debug string. Two instances are equal when their components match (two
 * nulls count as a match), their times match and their weights have identical float bit patterns.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityTimeWeight {
	public final ComponentName component;
	public final long time;
	public final float weight;

	public ActivityTimeWeight(ComponentName componentname, long l, float f) {
		component = componentname;
		time = l;
		weight = f;
	}

	/**
	 * Parses the string with ComponentName.unflattenFromString, which returns null for a string it
	 * cannot parse, so a bad string leaves component null instead of failing here.
	 */
	public ActivityTimeWeight(String s, long l, float f) {
		this(ComponentName.unflattenFromString(s), l, f);
	}

	public final boolean equals(Object obj) {
		boolean flag = false;
		if(this != obj) {
			if(obj == null) {
				flag = false;
			} else if(getClass() != obj.getClass()) {
				flag = false;
			} else {
				ActivityTimeWeight activitytimeweight = (ActivityTimeWeight)obj;
				if(component == null) {
					if(activitytimeweight.component != null) {
						return false;
					}
				} else if(!component.equals(activitytimeweight.component)) {
					return false;
				}
				if(time != activitytimeweight.time) {
					flag = false;
				} else if(Float.floatToIntBits(weight) != Float.floatToIntBits(activitytimeweight.weight)) {
					flag = false;
				} else {
					flag = true;
				}
			}
		} else {
			flag = true;
		}
		return flag;
	}

	public final int hashCode() {
		int i;
		if(component == null) {
			i = 0;
		} else {
			i = component.hashCode();
		}
		// Uses the usual 31-multiplier scheme: a null component, time 0 and weight 0.0f give
		// 31*(31*(0+31)+0)+0 = 29791.
		return (31 * (31 * (i + 31) + (int)(time ^ time >>> 32)) + Float.floatToIntBits(weight));
	}

	public final String toString() {
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append("[");
		stringbuilder.append("; activity:").append(component);
		stringbuilder.append("; time:").append(time);
		// BigDecimal prints the float's exact binary value, so 0.1f shows as a long decimal and
		// not as 0.1.
		stringbuilder.append("; weight:").append(new BigDecimal(weight));
		return stringbuilder.append("]").toString();
	}
}
