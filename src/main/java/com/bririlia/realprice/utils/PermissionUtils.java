/*
 * Wraps ActivityCompat to check or request one runtime permission. The answer to a request arrives
 * in the activity's permission result callback with the same requestCode.
 */
package com.bririlia.realprice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtils
{
    public static boolean check(Context context, String permission)
    {
        return ActivityCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(
            Activity activity, String permission, int requestCode
    ) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{permission},
                requestCode
        );
    }
}
