/*
 * Classifies the active network. No connected network counts as slow, and any non-mobile type
 * counts as fast. A mobile network counts as slow only for the five subtypes listed below.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Connectivity {

    /**
     * Wi-Fi or any other non-mobile network, or a mobile network faster than 2G.
     */
    public static boolean isFastConnection(Context context) {
        NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return false;
        }
        if (ni.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (ni.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            // Any subtype not listed counts as fast, for example UMTS or LTE.
            default:
                return true;
        }
    }
}
