// Stand-in for the support library's colour state list inflater: hands on to the framework.
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import org.xmlpull.v1.XmlPullParser;

final class AppCompatColorStateListInflater {
    static ColorStateList createFromXml(Resources r, XmlPullParser parser, Resources.Theme theme) throws Exception {
        return ColorStateList.createFromXml(r, parser, theme);
    }
}
