// Stand-in for httpmime's StringBody under the shrunk name the app was built against; hands on to httpmime.
package org.apache.http.a.a.a;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.content.StringBody;

public class d extends StringBody {
    public d(String text) throws UnsupportedEncodingException {
        super(text);
    }
}
