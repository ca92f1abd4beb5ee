package com.lanretro.mobile.idsc.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * PermissionUtils is a Utility layer to encapsulate the details of Runtime Permission
 * Follows Singleton Pattern
 */
public class PermissionUtils {

    /**
     * Instance of PermissionUtils
     */
    public static PermissionUtils instance = null;

    /**
     * Return PermissionUtils instance.
     *
     * @return PermissionUtils
     */
    public synchronized static PermissionUtils getInstance() {
        // Created on the first call. The method is synchronized so that concurrent first calls get
        // the same instance.
        if (instance == null) {
            instance = new PermissionUtils();
        }
        return instance;
    }

    /**
     * Opens the app details settings screen and shows a toast message.
     * @param context
     * @param toastMsg
     */
    public static void showAppInfoSettings(Context context,String toastMsg) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is required because the context may not be an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package: URI selects this app's own details page.
        Uri uri = Uri.parse("package:" + context.getPackageName());
        i.setData(uri);
        context.startActivity(i);
        Toast.makeText(context,toastMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Determine whether <em>you</em> have been granted a particular permission.
     * Below Marshmallow, checks whether the permission is declared in the manifest.
     *
     * @param permission The name of the permission being checked.
     *
     * @return true if the permission is granted, otherwise false.
     */
    public boolean hasSelfPermission(@NonNull Context context, @NonNull String permission) {

        // From Marshmallow on, permissions are granted at runtime, so the actual grant is checked.
        // Before that, a permission declared in the manifest is granted at install.
        if (Utils.isMarshMallowAndAbove()) {
            return ContextCompat.checkSelfPermission(context,
                    permission) == PackageManager.PERMISSION_GRANTED;
        }

        return isPermissionInManifest(context, permission);
    }

    public boolean isPermissionInManifest(@NonNull Context context, @NonNull String permission) {
        try {

            PackageInfo info =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            String[] permissions = info.requestedPermissions;

            // Exact, case-sensitive match against the requested permission names.
            for (String p : permissions) {
                if(p.equals(permission)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Both a failed package lookup and no match end here with false.
        return false;
    }

    /**
     * Requests permissions to be granted to this application.
     *
     *
     * @param requestCode Application specific request code to match with a result
     *                    reported to {@link OnRequestPermissionsResultCallback#onRequestPermissionsResult()}.
     *
     * @param permissions The requested permissions.
     *
     * @param activity
     */
    public void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {

        // The outcome arrives in the activity's onRequestPermissionsResult, tagged with
        // requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Gets whether you should show UI with rationale for requesting a permission.
     * You should do this only if you do not have the permission and the context in
     * which the permission is requested does not clearly communicate to the user
     * what would be the benefit from granting this permission.
     * <p>
     * For example, if you write a camera app, requesting the camera permission
     * would be expected by the user and no rationale for why it is requested is
     * needed. If however, the app needs location for tagging photos then a non-tech
     * savvy user may wonder how location is related to taking photos. In this case
     * you may choose to show UI with rationale of requesting this permission.
     *
     * @param permission A permission your app wants to request.
     * @return Whether you can show permission rationale UI.
     *
     * @see PackageManager#checkPermission(String, String)
     */
    public boolean shouldShowPermissionRationale(@NonNull Activity activity, @NonNull String permission) {

        // Returns false both before the first request and after the user has asked not to be asked
        // again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Requests permissions to be granted to this application.
     *
     *
     * @param requestCode Application specific request code to match with a result
     *                    reported to {@link OnRequestPermissionsResultCallback#onRequestPermissionsResult()}.
     *
     * @param permissions The requested permissions.
     *
     * @param fragment
     */
    public void requestPermissions(@NonNull Fragment fragment, @NonNull String[] permissions,
                                   int requestCode) {

        // The outcome arrives in the fragment's onRequestPermissionsResult, not the activity's.
        fragment.requestPermissions(permissions, requestCode);
    }
}
