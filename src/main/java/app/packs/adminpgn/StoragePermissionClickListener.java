package app.packs.adminpgn;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

/**
 * Dialog button that asks the user, through its context cast to Activity, for the
 * WRITE_EXTERNAL_STORAGE permission (runtime permissions exist from API 23).
 */
final class StoragePermissionClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    private final Context context;

    StoragePermissionClickListener(PrincipalActivity principalActivity, Context context) {
        activity = principalActivity;
        this.context = context;
    }

    /**
     * An Activity context is required here, or the cast throws ClassCastException when the button
     * is clicked.
     */
    public final void onClick(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) context).requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
        }
    }
}
