// Stand-in for the support library's AppCompatDrawableManager: hands on to the framework.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatDrawableManager {
    private static final AppCompatDrawableManager INSTANCE = new AppCompatDrawableManager();

    public static AppCompatDrawableManager get() {
        return INSTANCE;
    }

    public Drawable getDrawable(Context context, int resId, boolean failIfNotKnown) {
        // Ignores failIfNotKnown and tints nothing, unlike the support library's manager.
        return context.getDrawable(resId);
    }
}
