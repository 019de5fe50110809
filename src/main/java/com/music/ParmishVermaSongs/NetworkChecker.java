/*
 * Reports whether the device has an active network connection, using the application context
 * stored by setContext; until that call, every check answers false. Downloads are allowed exactly
 * when a connection exists.
 */
package com.music.ParmishVermaSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity; the app hands it its context at start
 */
final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context appContext) {
        // Stores the application context rather than the caller's, so this static field does not
        // hold on to a short-lived context.
        context = appContext.getApplicationContext();
    }

    static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    static boolean isDownloadAllowed() {
        return isConnected();
    }
}
