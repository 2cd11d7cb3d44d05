/* Stand-in for TedPermission 2.x (PermissionListener): the result of a runtime permission request. */
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
