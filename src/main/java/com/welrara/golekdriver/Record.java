package com.welrara.golekdriver;

final class Record {
    long timestamp;
    String title;
    String message;

    Record(long paramLong, String paramString1, String paramString2) {
        this.timestamp = paramLong;
        this.title = paramString1;
        this.message = paramString2;
    }
}
