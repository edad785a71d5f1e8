/*
 * Checks runtime permissions and the system "modify settings" grant, and opens the screen where
 * that grant is given.
 */
package com.fendenix.tonosnotificaciones.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class PermissionsUtils {
    public static void requestWriteSetting(Context context) {
        // Opens the write-settings screen for this package. NEW_TASK lets it start from a
        // non-Activity context.
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean checkWriteSetting(Context context) {
        // Below Android M no grant is needed, so the method logs and returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                return false;
            }
        } else {
            Log.e("value", "Not required for requesting runtime permission");
        }
        return true;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Returns false at the first permission that is not granted. Below M, or for an empty
        // array, it returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (hasPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static int hasPermission(Context context, String permission){
    // Returns PERMISSION_GRANTED or PERMISSION_DENIED, not a boolean.
    return ContextCompat.checkSelfPermission(context, permission);
}
}
