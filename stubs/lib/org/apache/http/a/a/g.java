// Stand-in for httpmime's MultipartEntity under the shrunk name the app was built against; hands on to httpmime.
package org.apache.http.a.a;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

public class g extends MultipartEntity {
    public g(HttpMultipartMode mode, byte unused) {
        super(mode);
    }

    public final void a(String name, ContentBody body) {
        addPart(name, body);
    }
}
