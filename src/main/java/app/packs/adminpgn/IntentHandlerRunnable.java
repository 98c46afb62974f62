/*
 * Initializes the board, then opens whatever the launching intent carries. A share of type
 * application/x-chess-pgn loads its text directly; any other intent with a data URI downloads an
 * http address or opens a file path.
 */
package app.packs.adminpgn;

import android.content.Intent;
import android.net.Uri;

final class IntentHandlerRunnable implements Runnable {

   final PrincipalActivity activity;

   IntentHandlerRunnable ( PrincipalActivity activity ) {
      this.activity = activity;
   }

   @Override
   public void run ()
   {
      activity.initializeBoard() ;
      Intent intent = activity.getIntent();
      String action = intent.getAction();
      String type = intent.getType();
      // A share of another type, or one without text, does nothing beyond the board setup.
      if (Intent.ACTION_SEND.equals(action) && type != null) {
         if ("application/x-chess-pgn".equals(type)) {
            String pgnText = intent.getStringExtra (Intent.EXTRA_TEXT) ;
            // Abrir PGN
            if (null != pgnText) {
               activity.fileSource = 1 ;
               activity.loadGame (pgnText, true, false) ;
            }
         }
      }
      else {
         Uri data = intent.getData();
         if (data != null && !data.equals("")) {
            // Only the http and file schemes are acted on; any other scheme leaves the freshly
            // initialized board.
            if (data.getScheme().equals("http")) {
               activity.webUrl = data.toString();
               activity.openUrl();      // Descargar archivo web
            }
            else if (data.getScheme().equals("file")) {
               String path = data.getPath();
               // Abrir PGN
               activity.fileSource = 1;
               activity.openPgnFile(path);
            }
         }
      }
   }
}
