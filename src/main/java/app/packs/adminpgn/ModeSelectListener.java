package app.packs.adminpgn;

import android.content.DialogInterface;

/**
 * Choices 0 to 2 pass the same number to saveLongPressMode. Any other index only closes the dialog,
 * because dismissal comes first.
 */
final class ModeSelectListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    ModeSelectListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int elec) {
        dialog.dismiss();
        switch (elec) {
            case 0:
                PrincipalActivity.saveLongPressMode(this.activity, 0);
                return;
            case 1:
                PrincipalActivity.saveLongPressMode(this.activity, 1);
                return;
            case 2:
                PrincipalActivity.saveLongPressMode(this.activity, 2);
                return;
            default:
                return;
        }
    }
}
