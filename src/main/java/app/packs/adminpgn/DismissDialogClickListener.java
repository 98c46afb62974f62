/*
 * Closes the dialog supplied to the constructor on any click of the view it is attached to; the
 * clicked view itself is not consulted.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;

final class DismissDialogClickListener implements View.OnClickListener {

   final PrincipalActivity activity;
   private final Dialog dialog;

   DismissDialogClickListener ( PrincipalActivity activity , Dialog dialog) {
      this.activity = activity ;
      this.dialog = dialog ;
   }

   @Override
   public void onClick (View view) {

      dialog.dismiss();
   }
}
