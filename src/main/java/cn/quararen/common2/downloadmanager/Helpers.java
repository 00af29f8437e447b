/*
 * Thin delegates to Network, so the download manager's Wi-Fi and connectivity checks go through
 * one place.
 */
package cn.quararen.common2.downloadmanager;

import android.content.Context;

import cn.quararen.common.Network;

/**
 * Network state for the download manager.
 */
public final class Helpers {

    public static boolean isWifiAvailable(Context context) {
        return Network.isWifi(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return Network.hasNetwork(context);
    }

    private Helpers() {
    }
}
