package app.packs.adminpgn;

import android.content.DialogInterface;

final class IndexSelectListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    IndexSelectListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int elec) {
        // The choice is stored before showChosenLine runs, and the dialog closes afterwards.
        this.activity.selectedIndex = elec;
        this.activity.showChosenLine(elec);
        dialog.dismiss();
    }
}
