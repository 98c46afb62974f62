package app.packs.adminpgn;

import android.view.View;
import android.widget.CheckBox;

/**
 * Re-applies the mirror checkbox's current state to itself, so a click keeps the toggle the box
 * just made.
 */
final class CheckBoxMirrorListener implements View.OnClickListener {

   final PrincipalActivity activity;
   private final CheckBox checkBoxMirrorBoards ;

   CheckBoxMirrorListener ( PrincipalActivity activity , CheckBox checkBoxMirrorBoards) {
      this.activity = activity ;
      this.checkBoxMirrorBoards = checkBoxMirrorBoards ;
   }

   @Override
   public void onClick (View v) {

      if (checkBoxMirrorBoards.isChecked()) checkBoxMirrorBoards.setChecked(true);
      else checkBoxMirrorBoards.setChecked(false);
   }
}
