package app.packs.adminpgn;

import android.view.View;
import android.widget.CheckBox;

/**
 * Re-applies the sync checkbox's current state, so a click leaves exactly the toggle the box made.
 */
final class CheckBoxSyncListener implements View.OnClickListener {

   final PrincipalActivity activity;
   private final CheckBox checkBoxSyncBoards ;

   CheckBoxSyncListener ( PrincipalActivity activity , CheckBox checkBoxSyncBoards) {
      this.activity = activity ;
      this.checkBoxSyncBoards = checkBoxSyncBoards ;
   }

   @Override
   public void onClick (View v) {

      if (checkBoxSyncBoards.isChecked()) checkBoxSyncBoards.setChecked(true);
      else checkBoxSyncBoards.setChecked(false);
   }
}
