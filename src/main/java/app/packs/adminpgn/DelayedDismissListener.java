/*
 * Closes a list dialog at once, then runs goToChosenMove with the picked index 50 milliseconds
 * later on the current thread's looper.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.os.Handler;

final class DelayedDismissListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    DelayedDismissListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        new Handler().postDelayed(new DelayedClickRunnable(this, which), 50);
        dialog.dismiss();
    }
}
