/*
 * Takes a URL typed into a dialog and checks that it ends in ".pgn". It then stores the URL as
 * activity.downloadUrl and, depending on the checkbox, downloads it once or starts live following.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

final class SaveFileClickListener implements View.OnClickListener {

   final PrincipalActivity activity;
   private final Dialog dialog;
   private final EditText input;
   private final CheckBox checkBox;

   SaveFileClickListener ( PrincipalActivity activity , Dialog dialog ,
                           EditText input, CheckBox checkBox) {
      this.activity = activity;
      this.dialog = dialog ;
      this.input = input ;
      this.checkBox = checkBox;
   }

   @Override
   public void onClick (View v) {

      // The dialog closes first, so it is gone even when the input is then rejected; blank input
      // returns without a message.
      dialog.dismiss() ;
      String nombre = input.getText().toString().trim() ;
      if (nombre.equals("")) return ;

      String ext ;
      // The extension runs from the last dot; input without a dot gets ".", which never matches.
      // The test is case-sensitive, so "games.PGN" is rejected.
      if (nombre.indexOf(".") != -1) ext = nombre.substring(nombre.lastIndexOf(".")) ;
      else ext = "." ;

      if (!ext.equals(".pgn")) {
         activity.showMessage ( activity.getString (R.string.rec_pgn_no_valido) , false) ;
         return ;
      }

      activity.downloadUrl = input.getText().toString().trim() ;
      activity.webUrl = "" ;

      // A checked box starts a live follow through the handler. Unchecking stops a live follow
      // already running and falls back to a single download.
      if (checkBox.isChecked()){
         activity.liveFollowEnabled = true ;
      }
      else {
         if (activity.liveFollowEnabled) activity.stopDownload() ;
         activity.liveFollowEnabled = false ;
      }

      if (PrincipalActivity.isOnline (activity)) {
         if ( activity.liveFollowEnabled) {
            activity.liveRefreshOn = true ;
            // Pending callbacks are removed before posting, so repeated clicks leave a single
            // queued run of liveRunnable.
            activity.liveHandler.removeCallbacks (activity.liveRunnable) ;
            activity.liveHandler.post (activity.liveRunnable) ;
         }
         else {
            new DownloadTask (activity, activity).execute (activity.downloadUrl) ;
         }
      }
      else
         activity.showMessage ("Connection Offline", true) ;
   }
}
