/*
 * Maps the file menu's item index to activity actions: opening files, new PGN or FEN bases,
 * reloading, favourites, URLs, the clock, openings, the working directory and the FEN editor.
 * Items that would discard work check activity.unsavedChanges first and, if set, pass a
 * pending-action code to confirmPendingAction instead; the codes used are 0, 1, 7, 2 and 5.
 * ExplorerActivity is started for a result with request code 100 or 300, and the openings screen
 * with 2200. An index outside 0 to 10 does nothing.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

final class MenuClickListener3 implements DialogInterface.OnClickListener {

   final PrincipalActivity activity ;

   MenuClickListener3 ( PrincipalActivity activity )
   {
      this.activity = activity ;
   }

   @Override
   public void onClick (final DialogInterface dialog, int item) {

      switch (item) {
         case 0: // Abrir archivo
            if ( activity.unsavedChanges ) activity.confirmPendingAction (0) ; else activity.openFile() ;
            break ;
         case 1: // Nuevo PGN
            if ( activity.unsavedChanges ) activity.confirmPendingAction (1) ;
            else {
               // The eight game filters are cleared so the new base starts unfiltered;
               // ExplorerActivity gets option 1, the PGN directory, an empty file name and the
               // file type.
               activity.fileType = "pgn" ;
               activity.lastDirectory = activity.pgnDirectory ;
               activity.filterWhite = "" ; activity.filterBlack = "" ; activity.filterEvent = "" ; activity.filterSite = "" ;
               activity.filterDate = "" ; activity.filterRound = "" ; activity.filterResult = "" ; activity.filterEco = "" ;
               Intent i = new Intent (activity, ExplorerActivity.class) ;
               i.putExtra ("cla_OpcMenuArchivo", 1) ;
               i.putExtra ("cla_sPath", activity.pgnDirectory.getPath()) ;
               i.putExtra ("cla_sNomFichero", "") ;
               i.putExtra ("cla_sTipoFichero", activity.fileType) ;
               activity.startActivityForResult (i, 100) ;
            }
            break ;
         case 2: // Recargar
            if ( activity.unsavedChanges ) activity.confirmPendingAction (7) ;
            else if (!activity.downloadUrl.equals("")) {
               if (PrincipalActivity.isOnline (activity)) {
                  activity.openedFilePath = "" ;
                  DownloadTask downloadTask = new DownloadTask (activity, activity);
                  downloadTask.execute (activity.downloadUrl);
               }
               else activity.showMessage ("Connection Offline", true) ;
            }
            else {
               String fichero = activity.preferences.getString ("cla_NomFichAbierto", "") ;
               if (!fichero.equals("")) activity.openPgnFile (fichero) ;
               else activity.showMessage ( activity.getString (R.string.rec_nombre_fichero_vacio) , true) ;
            }
            break ;
         case 3: // Favoritos
            // Favourites are always fav1.pgn inside appDirectory.
            File f = new File (activity.appDirectory + "/fav1.pgn") ;
            if (f.exists()) {
               activity.fileSource = 1 ;
               activity.openPgnFile (activity.appDirectory + "/fav1.pgn") ;
            }
            else activity.showMessage ( activity.getString (R.string.rec_fichero_no_encontrado) , true) ;
            break ;
         case 4: // Abrir URL
            activity.openUrl() ;
            break ;
         case 5: // Reloj
            // This item alone dismisses the menu dialog itself before acting.
            dialog.dismiss() ;
            // Hiding the clock also stops it and clears clockStarted; showing it only calls
            // relojMostrar.
            activity.clockVisible = !activity.clockVisible;
            if (!activity.clockVisible) activity.clockRunning = false;
            if (activity.clockVisible) {
               activity.relojMostrar();
            }
            else {
               if (activity.premiumUnlocked && activity.isPremiumValid()) {
                  activity.clockStarted = false;
               }
               else {
                  activity.clockStarted = false;
                  // Without a valid premium unlock, hiding the clock while the game list holds
                  // more than one item reloads the source with item 2's download-or-preference
                  // logic, but with no unsavedChanges check.
                  if (!activity.clockVisible && activity.gameListAdapter.items.size() > 1) {
                     if (!activity.downloadUrl.equals("")) {
                        if (PrincipalActivity.isOnline (activity)) {
                           activity.openedFilePath = "" ;
                           DownloadTask downloadTask =
                              new DownloadTask (activity, activity);
                           downloadTask.execute (activity.downloadUrl) ;
                        }
                        else
                           activity.showMessage ("Connection Offline", true) ;
                     }
                     else {
                        String fichero = activity.preferences.getString
                           ("cla_NomFichAbierto", "") ;
                        if (!fichero.equals("")) activity.openPgnFile (fichero) ;
                        else
                           activity.showMessage (activity.getString
                              (R.string.rec_nombre_fichero_vacio), true) ;
                     }
                  }
               }
            }
            break ;
         case 6: // Aperturas
         {
            if (activity.unsavedChanges) activity.confirmPendingAction(2);
            else {
               Intent i = new Intent (activity, AperturasActivity.class);
               i.putExtra ("cla_sVarFavoritas", activity.favoriteVariations);
               activity.startActivityForResult (i, 2200);
            }
         }
         break;
         case 7:
            activity.showFavoriteDialog() ;
            break ;
         case 8: // Directorio de Trabajo
            activity.lastDirectory = activity.pgnDirectory ;
            // Unlike items 1 and 9, the working-directory choice passes only option 4 and the
            // path, with request code 300.
            Intent i = new Intent (activity, ExplorerActivity.class) ;
            i.putExtra ("cla_OpcMenuArchivo", 4) ;
            i.putExtra ("cla_sPath", activity.pgnDirectory.getPath()) ;
            activity.startActivityForResult (i, 300) ;
            break ;
         case 9: // Nuevo FEN
            if ( activity.unsavedChanges ) activity.confirmPendingAction (5) ;
            else if ( activity.fenList.size() > 0) activity.showFenListDialog() ;
            else {
               activity.fileType = "fen" ;
               activity.lastDirectory = activity.fenDirectory ;
               Intent iFEN = new Intent (activity, ExplorerActivity.class) ;
               iFEN.putExtra ("cla_OpcMenuArchivo", 5) ;
               iFEN.putExtra ("cla_sPath", activity.fenDirectory.getPath()) ;
               iFEN.putExtra ("cla_sNomFichero", "") ;
               iFEN.putExtra ("cla_sTipoFichero", activity.fileType) ;
               activity.startActivityForResult (iFEN, 100) ;
            }
            break ;
         case 10: // Editar FEN
            // fileType is set to "fen" before editFen runs, and no unsavedChanges check is made.
            activity.fileType = "fen" ;
            activity.editFen();
            break ;
      }
   }
}
