package app.packs.adminpgn;

import android.view.View;
import android.widget.CheckBox;

/**
 * Re-applies the checkbox's current state to itself, so a click keeps the toggle the box
 * just made.
 */
final class CheckBoxMirrorListener implements View.OnClickListener {

   final PrincipalActivity activity;
   private final CheckBox checkBox ;

   CheckBoxMirrorListener ( PrincipalActivity activity , CheckBox checkBox) {
      this.activity = activity ;
      this.checkBox = checkBox ;
   }

   @Override
   public void onClick (View v) {

      if (checkBox.isChecked()) checkBox.setChecked(true);
      else checkBox.setChecked(false);
   }
}
