/*
 * Answers whether an active network is connected; init must run before isAvailable, as context is
 * null until then.
 */
package com.welrator.masterankenaringerolpanjangoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {
    private static Context context;

    private NetworkUtil() {
    }

    /**
     * Keeps the application context that isAvailable asks. AudioCacheService sets it when created.
     */
    static void init(Context context) {
        // The application context is kept, not the one passed in, so the static field holds no
        // activity or service.
        NetworkUtil.context = context.getApplicationContext();
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
