/*
 * Holds an id, name, title, description and item list tied to a RecordSource. The strings start
 * empty and the list starts empty, never null, and the byte constructor ignores its argument.
 */
package com.MelreTor.AghaniKhalijya;

import java.util.ArrayList;
import java.util.List;

final class Record {
    final RecordSource owner;
    String id;
    String name;
    String title;
    String description;
    List items;

    private Record(RecordSource source) {
        owner = source;
        id = "";
        name = "";
        title = "";
        description = "";
        items = new ArrayList();
    }

    Record(RecordSource source, byte ignored) {
        this(source);
    }

}
