/*
 * Gives a dialog button a click listener that performs no action of its own.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

   final PrincipalActivity activity ;

   NoOpClickListener ( PrincipalActivity activity ) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i) {}
}
