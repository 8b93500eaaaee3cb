/*
 * Builds one constant path to a GolekDriver/Cache folder on external storage.
 */
package com.welrara.golekdriver;

import android.os.Environment;

interface CacheConfig {
    String cacheDirectory = Environment.getExternalStorageDirectory().toString() + "/GolekDriver/Cache/";
}
