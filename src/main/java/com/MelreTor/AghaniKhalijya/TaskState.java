/*
 * Five constants; their declaration order fixes ordinal() and the order of values().
 */
package com.MelreTor.AghaniKhalijya;

/**
 * The state of a playlist file read or write.
 */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
