/*
 * Dialog button that only dismisses its own dialog, whatever button index it receives.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    DismissClickListener(PrincipalActivity principalActivity) {
        this.activity = principalActivity;
    }

    public final void onClick(DialogInterface di, int i) {
        di.dismiss();
    }
}
