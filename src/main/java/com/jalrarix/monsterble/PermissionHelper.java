/*
 * Requests a single runtime permission from an activity and records the grant results that the
 * activity passes back. A lazily created singleton holds those results. A static field keeps the
 * application context from the latest getInstance call, and the checks read it, so getInstance
 * must run before any other method. The request is made only on Marshmallow or later, and only
 * when the permission is neither granted nor revoked by policy.
 */
package com.jalrarix.monsterble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;

public class PermissionHelper {
    /**
     * The holder class lets the JVM create the instance on the first call to getInstance, lazily
     * and once.
     */
    private static class InstanceHolder {
        public static final PermissionHelper INSTANCE = new PermissionHelper();
    }

    private static Context appContext;
    private HashMap<String, Integer> permissionResults;

    private PermissionHelper() {
    }

    public static PermissionHelper getInstance(Context context) {
        // Storing the application context rather than the activity keeps the static field from
        // holding an activity alive; each call overwrites it.
        appContext = context.getApplicationContext();
        return InstanceHolder.INSTANCE;
    }

    private void requestPermissions(Activity activity, String... permissions) {
        if (isMarshmallowOrLater()) {
            // Request code 1 is the only code that onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }
    }

    private boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private boolean hasPermission(String permission) {
        // Before Marshmallow this returns false, but requestPermissions then does nothing, so no
        // request is made.
        return isMarshmallowOrLater() && ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isRevokedByPolicy(String permission) {
        return isMarshmallowOrLater() && appContext.getPackageManager().isPermissionRevokedByPolicy(permission, appContext.getPackageName());
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length > 0) {
                    // The map keeps only the latest batch of results, and a cancelled request with
                    // empty arrays leaves the previous results in place.
                    if (permissionResults == null) {
                        permissionResults = new HashMap<>();
                    } else {
                        permissionResults.clear();
                    }

                    for (int i = 0; i < permissions.length; i++) {
                        permissionResults.put(permissions[i], grantResults[i]);
                    }
                }
                break;
            }
        }
    }

    public void requestPermission(Activity activity, String permission) {
        if (!hasPermission(permission) && !isRevokedByPolicy(permission)) {
            requestPermissions(activity, permission);
        }
    }
}
