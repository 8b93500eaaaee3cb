// Stand-in for ContextCompat.checkSelfPermission under the shrunk name some screens were built against.
package android.support.v4.b;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public final class a_2 {
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
