/*
 * Checks PermissionUtils against the test framework's permission state. It covers requesting a
 * permission array, treating a set as granted only when all of it is, reading grant results, and
 * telling a permanent denial apart from one that can be asked again.
 */
package com.sollenex.webinterface.utills;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final String[] location = PermissionUtils.LOCATION_PERMISSIONS;

    @Test
    public void checksAndRequestsPermissions() {
        // In this test environment shouldShowPermissionDialog returns true.
        assertTrue(PermissionUtils.shouldShowPermissionDialog());
        assertFalse(PermissionUtils.isPermissionsGranted(activity, location));
        // The array and the request code 7 must reach the activity unchanged.
        PermissionUtils.requestPermission(activity, location, 7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(location, request.requestedPermissions);
        assertEquals(7, request.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every permission must be granted. Fine location alone still gives false.
        assertFalse("one of two granted", PermissionUtils.isPermissionsGranted(activity, location));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(PermissionUtils.isPermissionsGranted(activity, location));
    }

    @Test
    public void readsGrantResults() {
        assertTrue(PermissionUtils.ifRequestPermissionsSuccess(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        // A single DENIED entry makes the whole result false.
        assertFalse(PermissionUtils.ifRequestPermissionsSuccess(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void tellsNeverAskAgain() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // Every permission still shows a rationale, so the user can be asked again.
        assertFalse("denied, but may be asked again", PermissionUtils.isNeverAskAgainClicked(activity, location));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        // One denied permission without a rationale is enough to count as never-ask-again.
        assertTrue(PermissionUtils.isNeverAskAgainClicked(activity, location));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A permission that is granted no longer counts, even though its rationale flag is false.
        assertFalse("granted", PermissionUtils.isNeverAskAgainClicked(activity, location));
    }
}
