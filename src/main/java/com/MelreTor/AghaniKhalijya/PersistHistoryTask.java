/*
 * Saves the chooser history as XML so that LoadHistoryTask can read it back. run() copies the
 * model's records while holding instanceLock, then writes the copy outside the lock. Each record
 * becomes one historical-record element with activity, time and weight attributes, all inside a
 * single historical-records root.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a model's history records, oldest first, to its history file in the app's private files.
 */
final class PersistHistoryTask implements Runnable {

    final ActivityChooserModel model;

    /**
     * The byte argument is unused; it only selects this constructor.
     */
    PersistHistoryTask(ActivityChooserModel model, byte b) {
        this.model = model;
    }

    public final void run() {
        List records;
        synchronized (model.instanceLock) {
            // Because the copy is made under the lock and the copy is what gets written, other
            // threads can add records during the write without changing what this run saves.
            records = new ArrayList(model.historyRecords);
        }
        try {
            // MODE_PRIVATE replaces any earlier file, so each run writes the whole history from
            // scratch.
            FileOutputStream out = model.context.openFileOutput(model.historyFile, Context.MODE_PRIVATE);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "historical-records");
                for (int i = 0; i < records.size(); i++) {
                    ActivityTimeWeight record = (ActivityTimeWeight) records.get(i);
                    serializer.startTag(null, "historical-record");
                    // This flattened component string is the value LoadHistoryTask reads back from
                    // the activity attribute.
                    serializer.attribute(null, "activity", record.component.flattenToString());
                    serializer.attribute(null, "time", String.valueOf(record.time));
                    serializer.attribute(null, "weight", String.valueOf(record.weight));
                    serializer.endTag(null, "historical-record");
                }
                serializer.endTag(null, "historical-records");
                serializer.endDocument();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A write error is only logged; the records in memory are not changed.
            Log.e(ActivityChooserModel.LOG_TAG, "Error writing history file " + model.historyFile, e);
        }
    }
}
