/*
 * Reports connectivity by returning whatever Connectivity.isConnected gives for the context.
 */
package com.fendenix.tonosnotificaciones.util;

import android.content.Context;

public class InternetUtils {
    public static boolean checkInternetConnection(Context context) {
        if (Connectivity.isConnected(context)) {
            return true;
        } else {
            return false;
        }
    }
}
