package com.welrara.golekdriver;

import java.util.ArrayList;
import java.util.List;

final class MenuItem {
    String name;
    List<Record> entries = new ArrayList<>();

    MenuItem(String paramString) {
        this.name = paramString;
    }

    final void addEntry(long paramLong, String paramString1, String paramString2) {
        this.entries.add(new Record(paramLong, paramString1, paramString2));
    }
}
