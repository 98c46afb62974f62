/*
 * On each click, sets the checkbox to the checked state it already has, so the box ends in exactly
 * the state its own click toggle produced.
 */
package app.packs.adminpgn;

import android.view.View;
import android.widget.CheckBox;

final class CheckBoxStateListener implements View.OnClickListener {

   final PrincipalActivity activity ;
   private final CheckBox checkBox ;

   CheckBoxStateListener ( PrincipalActivity activity , CheckBox checkBox) {
      this.activity = activity ;
      this.checkBox = checkBox ;
   }

   @Override
   public void onClick (View v) {

      if (checkBox.isChecked()) checkBox.setChecked (true) ;
      else checkBox.setChecked (false) ;
   }
}
