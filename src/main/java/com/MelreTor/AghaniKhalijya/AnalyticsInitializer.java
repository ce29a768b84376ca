/*
 * Holds one static initialize method whose body is empty, so calling it changes nothing.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * Stand-in for the analytics service, which is not part of this build: nothing is collected, so
 * there is nothing to start.
 */
final class AnalyticsInitializer {
    static void initialize() {
    }
}
