/*
 * Reads the checkbox's current checked state on every click and writes that same value back,
 * leaving the box as the click's own toggle set it.
 */
package app.packs.adminpgn;

import android.view.View;
import android.widget.CheckBox;

final class CheckBoxToggleListener implements View.OnClickListener {

   final PrincipalActivity activity ;
   private final CheckBox checkBox ;

   CheckBoxToggleListener ( PrincipalActivity activity , CheckBox checkBox) {
      this.activity = activity ;
      this.checkBox = checkBox ;
   }

   @Override
   public void onClick (View v) {

      if (checkBox.isChecked()) checkBox.setChecked (true) ;
      else checkBox.setChecked (false) ;
   }
}
