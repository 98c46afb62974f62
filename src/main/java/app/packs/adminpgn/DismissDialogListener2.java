/*
 * Dismisses the dialog that delivered the button click, whatever the button index, and keeps the
 * given ColorOptionsListener in colorsDialog.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class DismissDialogListener2 implements DialogInterface.OnClickListener {

   final ColorOptionsListener colorsDialog;

   DismissDialogListener2 ( ColorOptionsListener colorsDialog) {
      this.colorsDialog = colorsDialog;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i) {
      dialogInterface.dismiss();
   }
}
