/*
 * Static helpers for runtime permissions: grouped permission arrays, a check whether runtime
 * prompts apply, and checks over grant state, request results and rationale state. Each array
 * check stops at the first permission that fails its test.
 */
package com.sollenex.webinterface.utills;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtils {

    public static final String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] VIDEO_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };

    public static final String[] CONTACT_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    public static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Should show runtime permission Dialog or Not
     */
    public static boolean shouldShowPermissionDialog() {
        // True from API 23 onward, the level after LOLLIPOP_MR1 (22), where runtime permission
        // prompts start.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }


    /**
     * Return true if permissions are granted else false
     */
    @SuppressLint("NewApi")
    public static boolean isPermissionsGranted(Activity activity,String[] permissions) {
        // An empty array returns true. Activity.checkSelfPermission needs API 23, hence the lint
        // suppression, so callers should check shouldShowPermissionDialog first.
        for(String permission : permissions){
            int result = activity.checkSelfPermission(permission);
            if(result != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    public static void requestPermission(Activity activity,String[] permissions,int requestCode) {
        // The outcome arrives in the activity's onRequestPermissionsResult with this requestCode.
        activity.requestPermissions(permissions,requestCode);
    }

    public static boolean ifRequestPermissionsSuccess(int[] grantResults) {
        // An empty grantResults array counts as success.
        for(int result: grantResults){
            if(result != PackageManager.PERMISSION_GRANTED){
                return  false;
            }
        }
        return true;
    }

    @SuppressLint("NewApi")
    public static boolean isNeverAskAgainClicked(Activity activity,String[] permissions) {
        for(String permission : permissions){
            int result = activity.checkSelfPermission(permission);
            // shouldShowRequestPermissionRationale is false both after "don't ask again" and
            // before the first request, so a permission that was never requested also makes this
            // return true.
            boolean isNeverAskedClick = !activity.shouldShowRequestPermissionRationale(permission);
            if((result != PackageManager.PERMISSION_GRANTED) && isNeverAskedClick){
                return true;
            }
        }
        return false;
    }
}
