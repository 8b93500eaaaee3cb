// Stand-in for httpmime's HttpMultipartMode under the shrunk name the app was built against.
package org.apache.http.a.a;

import org.apache.http.entity.mime.HttpMultipartMode;

public final class d {
    public static final HttpMultipartMode b = HttpMultipartMode.BROWSER_COMPATIBLE;
}
