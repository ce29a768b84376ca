package com.MelreTor.AghaniKhalijya;

/**
 * Told about a banner a network adds. No network in this build adds one.
 */
public interface BannerCallback {
}
