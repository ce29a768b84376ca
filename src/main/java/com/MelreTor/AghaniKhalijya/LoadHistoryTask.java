/*
 * Loads the chooser history from its XML file and merges it into the model. run() parses each
 * historical-record element into an ActivityTimeWeight and places the whole batch in front of the
 * records already in memory, holding the model's instanceLock. It then prunes the list and posts
 * persistHistory to the model's handler, which writes the merged list back.
 */
package com.MelreTor.AghaniKhalijya;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a model's history file into its records, ahead of any made since, and has the model rank
 * its activities again on its handler's thread.
 */
final class LoadHistoryTask implements Runnable {

    final ActivityChooserModel model;

    /**
     * The byte argument is unused; it only selects this constructor.
     */
    LoadHistoryTask(ActivityChooserModel model, byte b) {
        this.model = model;
    }

    public final void run() {
        List records = new ArrayList();
        try {
            FileInputStream in = model.context.openFileInput(model.historyFile);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    // Only start tags named historical-record become records; the enclosing
                    // historical-records tag and any other element are passed over.
                    if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName())) {
                        records.add(new ActivityTimeWeight(
                                parser.getAttributeValue(null, "activity"),
                                Long.parseLong(parser.getAttributeValue(null, "time")),
                                Float.parseFloat(parser.getAttributeValue(null, "weight"))));
                    }
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing has been chosen yet.
            return;
        } catch (IOException | XmlPullParserException e) {
            Log.e(ActivityChooserModel.LOG_TAG, "Error reading history file " + model.historyFile, e);
            // After a read or parse error nothing is merged, so the records in memory stay as they
            // were and nothing is written back.
            return;
        }
        synchronized (model.instanceLock) {
            // Index 0 puts the records from the file before any added since, so the list stays
            // oldest first, which is the order PersistHistoryTask writes.
            model.historyRecords.addAll(0, records);
            model.pruneHistory();
        }
        model.handler.post(model::persistHistory);
    }
}
