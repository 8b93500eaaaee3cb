/*
 * Resolves color state lists and drawables for a Context. On API 23 and later, getColorStateList
 * asks the framework directly. Below that, it checks a per-Context cache first, then inflates the
 * XML itself with AppCompatColorStateListInflater against the context's theme and caches the
 * result, and finally falls back to ContextCompat when inflation yields nothing. Each cache entry
 * records the Configuration it was made under and is dropped when that no longer matches. Cache
 * reads and writes synchronize on one shared lock.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class AppCompatResources {
    /**
     * Weak keys let a Context and its cached lists be collected once nothing else holds that
     * Context; each inner SparseArray maps a resource id to its entry.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> colorStateListCaches = 
		new WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>>(0);
    private static final Object cacheLock = new Object();
	/**
	 * One reusable TypedValue per thread, so inflateColorStateList allocates at most once per
	 * thread and threads never share its contents.
	 */
	private static final ThreadLocal<TypedValue> tlsTypedValue = new ThreadLocal<TypedValue>();
	
	public static ColorStateList getColorStateList(Context context, int resId) {
        ColorStateList csl;
        if(Build.VERSION.SDK_INT >= 23) {
            csl = context.getColorStateList(resId);
        } else {
            csl = getCachedColorStateList(context, resId);
            if(csl != null) {
                return csl;
            }

            // A null here means a plain color value or a failed inflation; neither is cached, so
            // such ids take the ContextCompat path on every call.
            csl = inflateColorStateList(context, resId);
            if(csl != null) {
                addColorStateListToCache(context, resId, csl);
                return csl;
            }

            csl = ContextCompat.getColorStateList(context, resId);
        }

        return csl;
    }
	
	public static Drawable getDrawable(Context context, int resId)
	  {
	    return AppCompatDrawableManager.get().getDrawable(context, resId, false);
	  }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        Resources r = context.getResources();
        TypedValue value = tlsTypedValue.get();
        if(value == null) {
            value = new TypedValue();
            tlsTypedValue.set(value);
        }

        // Resolving references makes an alias report the type of its final target before the
        // color-type check below.
        r.getValue(resId, value, true);
        // Plain color values are not XML color state lists
        if(value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return null;
        } else {
            XmlResourceParser parser = r.getXml(resId);

            try {
				return AppCompatColorStateListInflater.createFromXml(r, parser, context.getTheme());
            } catch (Exception e) {
				Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
                return null;
            } finally {
                // Runs after success and after an exception alike, so the parser is closed either
                // way.
                parser.close();
            }
        }
    }

    private static void addColorStateListToCache(Context context, int resId, ColorStateList value) {
        synchronized(cacheLock) {
            SparseArray<ColorStateListCacheEntry> entries = colorStateListCaches.get(context);
            if(entries == null) {
                entries = new SparseArray<ColorStateListCacheEntry>();
                colorStateListCaches.put(context, entries);
            }

            entries.append(resId, new ColorStateListCacheEntry(value, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized(cacheLock) {
            SparseArray<ColorStateListCacheEntry> entries = colorStateListCaches.get(context);
            if(entries != null && entries.size() > 0) {
                ColorStateListCacheEntry entry = entries.get(resId);
                if(entry != null) {
                    // A changed configuration, such as after rotation or a locale change, makes
                    // the cached list stale.
                    if(entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    } else {
                        // Evicting the stale entry makes the caller inflate afresh and cache the
                        // new result.
                        entries.remove(resId);
                    }
                }
            }

            return null;
        }
    }

    private static final class ColorStateListCacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorStateListCacheEntry(ColorStateList csl, Configuration config) {
            this.colorStateList = csl;
            this.configuration = config;
        }
    }
}
