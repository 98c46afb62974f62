package app.packs.adminpgn;

import android.view.View;
import android.widget.CheckBox;

/**
 * Re-applies the checkbox's current state, so a click leaves exactly the toggle the box made.
 */
final class CheckBoxSyncListener implements View.OnClickListener {

   final PrincipalActivity activity;
   private final CheckBox checkBox ;

   CheckBoxSyncListener ( PrincipalActivity activity , CheckBox checkBox) {
      this.activity = activity ;
      this.checkBox = checkBox ;
   }

   @Override
   public void onClick (View v) {

      if (checkBox.isChecked()) checkBox.setChecked(true);
      else checkBox.setChecked(false);
   }
}
