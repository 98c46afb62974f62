/*
 * Dismisses the dialog given at construction whenever the attached view is clicked, whichever view
 * that is.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;

final class CloseDialogListener implements View.OnClickListener {

   final PrincipalActivity activity;
   private final Dialog dialog;

   CloseDialogListener ( PrincipalActivity activity , Dialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }

   @Override
   public void onClick(View v) {

      dialog.dismiss();
   }
}
