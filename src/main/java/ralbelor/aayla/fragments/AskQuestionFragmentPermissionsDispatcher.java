/*
 * Gates AskQuestionFragment.getLocation behind the fine and coarse location permissions with
 * request code 1. getLocationWithCheck either calls getLocation or asks for both permissions. The
 * fragment must forward its permission results to onRequestPermissionsResult, which calls
 * getLocation only for request code 1.
 */
package ralbelor.aayla.fragments;

import permissions.dispatcher.PermissionUtils;

final class AskQuestionFragmentPermissionsDispatcher {
    private static final int REQUEST_GETLOCATION = 1;

    private static final String[] PERMISSION_GETLOCATION = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private AskQuestionFragmentPermissionsDispatcher() {
    }

    static void getLocationWithCheck(AskQuestionFragment target) {
        // getLocation runs at once only when both fine and coarse location are already held.
        // Otherwise a request is made with REQUEST_GETLOCATION.
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_GETLOCATION)) {
            target.getLocation();
        } else {
            target.requestPermissions(PERMISSION_GETLOCATION, REQUEST_GETLOCATION);
        }

    }

    static void onRequestPermissionsResult(AskQuestionFragment target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_GETLOCATION:
                // For request code 1, a denial anywhere in grantResults skips getLocation. It is
                // also skipped when the app targets an SDK below 23 and the permissions are still
                // not held.
                if((PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_GETLOCATION)) || !PermissionUtils.verifyPermissions(grantResults)) {
                    break;
                }
                target.getLocation();
                break;
            default:
                break;
        }

    }
}
