/*
 * Plain holder of an id, title and icon string, with no validation.
 */
package com.welrara.golekdriver;

final class Record {
    long id;
    String title;
    String icon;

    Record(long id, String title, String icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
