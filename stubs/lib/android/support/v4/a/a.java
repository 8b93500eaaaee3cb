// Stand-in for the support library's ActivityCompat permission calls under their shrunk names.
package android.support.v4.a;

import android.app.Activity;

public final class a {
    /** Asks for the permissions under request code 1, the code every screen's result handler reads. */
    public static void a(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 1);
    }

    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
