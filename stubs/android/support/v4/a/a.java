// Stand-in for android.support.v4.a.a, the support library's activity compat helper (obfuscated
// name), as StoragePermissionClickListener calls it: the runtime permission request.
package android.support.v4.a;

import android.app.Activity;
import android.os.Build;

public class a {

    /** Requests the permissions from the user (runtime permissions exist from API 23). */
    public static void a(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, 0);
        }
    }
}
