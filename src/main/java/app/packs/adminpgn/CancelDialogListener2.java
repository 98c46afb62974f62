/*
 * Closes whichever dialog raised the button click; neither the button index nor the stored
 * activity changes what happens.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class CancelDialogListener2 implements DialogInterface.OnClickListener {

   final PrincipalActivity activity ;

   CancelDialogListener2 ( PrincipalActivity activity ) {
      this.activity = activity ;
   }

   @Override
   public void onClick (DialogInterface dialogInterface, int i) {

      dialogInterface.dismiss();
   }
}
