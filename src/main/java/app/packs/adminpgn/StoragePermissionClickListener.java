package app.packs.adminpgn;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.a.a;

/**
 * Dialog button that passes its context, cast to Activity, to a.a together with the
 * WRITE_EXTERNAL_STORAGE permission name.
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
        a.a((Activity) context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
    }
}
