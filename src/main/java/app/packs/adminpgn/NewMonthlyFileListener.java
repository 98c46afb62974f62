/*
 * Proposes a monthly PGN base named from the current date and hands it to ExplorerActivity with
 * option 3 and request code 220. The name is "Base" plus the two-digit year and the zero-padded
 * month; only the bare file name is passed, alongside the PGN directory path.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.util.Calendar;

final class NewMonthlyFileListener implements DialogInterface.OnClickListener  {

   final PrincipalActivity activity;

   NewMonthlyFileListener (PrincipalActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick (DialogInterface dialogInterface, int i) {

      activity.fileType = "pgn";

      Calendar calendar = Calendar.getInstance();
      // Calendar.MONTH counts from 0, so 1 is added: March (index 2) in a year ending in 31
      // gives "Base3103.pgn".
      int month = calendar.get(Calendar.MONTH) + 1;
      // substring(2) drops the first two digits of a four-digit year, leaving its last two.
      String year = Integer.toString(calendar.get(Calendar.YEAR)).substring(2);
      // %02d pads one-digit months, so 3 becomes "03".
      String new_month = String.format ("%1$02d", month);
      String sF = "Base" + year + new_month + ".pgn";
      File f = new File(sF);
      sF = activity.pgnDirectory + "/" + f.getName();
      File fNewMonth = new File(sF);

      Intent intent = new Intent (activity, ExplorerActivity.class);
      intent.putExtra("cla_OpcMenuArchivo", 3);
      intent.putExtra("cla_sPath", activity.pgnDirectory.getPath());
      intent.putExtra("cla_sNomFichero", fNewMonth.getName());
      intent.putExtra("cla_sTipoFichero", activity.fileType);
      activity.startActivityForResult (intent, 220);
   }
}
