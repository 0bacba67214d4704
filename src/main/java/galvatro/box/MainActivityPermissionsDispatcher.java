/*
 * Routes MainActivity's file-chooser request through the Android runtime permission check for
 * writing external storage. onShowFileChooserWithPermissionCheck calls onShowFileChooser at once
 * when the permission is held, and otherwise requests it with code 0. MainActivity forwards the
 * reply to onRequestPermissionsResult, which calls onShowFileChooser when verifyPermissions
 * accepts the grant results and showDeniedForCameraFileChooser otherwise.
 */
package galvatro.box;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    private static final int REQUEST_ONSHOWFILECHOOSER = 0;

    private static final String[] PERMISSION_ONSHOWFILECHOOSER = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

      private MainActivityPermissionsDispatcher() {
      }
  
      static void onShowFileChooserWithPermissionCheck(MainActivity target) {
          if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONSHOWFILECHOOSER)) {
              target.onShowFileChooser();
          } else {
              ActivityCompat.requestPermissions(target, PERMISSION_ONSHOWFILECHOOSER, REQUEST_ONSHOWFILECHOOSER);
          }
      }
  
          static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
            switch (requestCode) {
                case REQUEST_ONSHOWFILECHOOSER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onShowFileChooser();
                } else {
                    target.showDeniedForCameraFileChooser();
                }
                break;
                default:
                // Other request codes are ignored.
                break;
            }
          }
      }
