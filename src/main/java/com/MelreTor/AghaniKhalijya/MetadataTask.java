/*
 * Lets a screen keep any running task in one field of this type and stop it through cancel.
 */
package com.MelreTor.AghaniKhalijya;

/**
 * A running track-info or stream-metadata task, kept by a screen so that it can be cancelled.
 * AsyncTask's own cancel(boolean) implements it.
 */
public interface MetadataTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
