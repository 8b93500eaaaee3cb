/*
 * Named group of Record entries; addEntry wraps an id, title and icon in a new Record and appends
 * it, keeping insertion order.
 */
package com.welrara.golekdriver;

import java.util.ArrayList;
import java.util.List;

final class MenuItem {
    String name;
    List<Record> entries = new ArrayList<>();

    MenuItem(String name) {
        this.name = name;
    }

    final void addEntry(long id, String title, String icon) {
        this.entries.add(new Record(id, title, icon));
    }
}
