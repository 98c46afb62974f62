/*
 * Routes main-menu choices 0 to 12 by index. Most call a show method of PrincipalActivity, 1 and
 * 10 start the tag editor and the preferences for a result, 7 and 8 switch auto-play or the
 * engine, and 12 builds the help dialog. Any other index does nothing.
 */
package app.packs.adminpgn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

final class MenuClickListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;

    MenuClickListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int elec) {
        switch (elec) {
            case 0:
                PrincipalActivity.showNewGameMenu(this.activity);
                return;
            case 1:
                // plyCount is refreshed only when there is more than one entry, as size minus one,
                // so 41 entries give "40"; otherwise the earlier value is sent unchanged.
                if (this.activity.moveList.size() > 1) {
                    this.activity.gameHeader.plyCount = String.valueOf(this.activity.moveList.size() - 1);
                }
                // The tag editor gets the movetext, the tags added by addTagExtras and one save
                // flag per optional tag; request code 2000 marks its result when it returns to the
                // activity.
                Intent auxIntE = new Intent(this.activity, EtiquetasActivity.class);
                auxIntE.putExtra("cla_JugadasTV", this.activity.movesText);
                this.activity.addTagExtras(auxIntE);
                auxIntE.putExtra("cla_GrabarEco", this.activity.saveEco);
                auxIntE.putExtra("cla_GrabarOpening", this.activity.saveOpening);
                auxIntE.putExtra("cla_GrabarVariation", this.activity.saveVariation);
                auxIntE.putExtra("cla_GrabarWhiteElo", this.activity.saveWhiteElo);
                auxIntE.putExtra("cla_GrabarBlackElo", this.activity.saveBlackElo);
                auxIntE.putExtra("cla_GrabarPlyCount", this.activity.savePlyCount);
                auxIntE.putExtra("cla_GrabarEventDate", this.activity.saveEventDate);
                auxIntE.putExtra("cla_GrabarTimeControl", this.activity.saveTimeControl);
                auxIntE.putExtra("cla_GrabarTermination", this.activity.saveTermination);
                auxIntE.putExtra("cla_GrabarTerminationDetails", this.activity.saveTerminationDetails);
                auxIntE.putExtra("cla_GrabarAnnotator", this.activity.saveAnnotator);
                auxIntE.putExtra("cla_GrabarDevice", this.activity.saveDevice);
                auxIntE.putExtra("cla_GrabarWhiteType", this.activity.saveWhiteType);
                auxIntE.putExtra("cla_GrabarBlackType", this.activity.saveBlackType);
                auxIntE.putExtra("cla_GrabarOtherTags", this.activity.saveOtherTags);
                this.activity.startActivityForResult(auxIntE, 2000);
                return;
            case 2:
                PrincipalActivity.showFileMenu(this.activity);
                return;
            case 3:
                PrincipalActivity.showGameMenu(this.activity);
                return;
            case 4:
                PrincipalActivity.showEngineMenu(this.activity);
                return;
            case 5:
                this.activity.showBoardOptions();
                return;
            case 6:
                this.activity.showActionMenu();
                return;
            case 7:
                // When auto-play is running, choice 7 stops it and, if the engine is active, also
                // calls toggleEngine; when it is not running, it only starts auto-play.
                if (this.activity.autoPlayOn) {
                    this.activity.stopAutoPlay();
                    if (this.activity.engineActive) {
                        this.activity.toggleEngine();
                        return;
                    }
                    return;
                }
                this.activity.startAutoPlay();
                return;
            case 8:
                this.activity.toggleEngine();
                return;
            case 9:
                this.activity.showOpeningBookDialog();
                return;
            case 10:
                // Preferences use request code 1000, distinct from the 2000 of the tag editor, so
                // the two results can be told apart.
                this.activity.startActivityForResult(new Intent().setClass(this.activity, PreferenciasActivity.class), 1000);
                return;
            case 11:
                this.activity.showCommentsDialog();
                return;
            case 12:
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                // The title is the app name, " v" and the version name, so name "X" and version
                // "1.2" give "X v1.2".
                builder.setTitle(new StringBuilder(String.valueOf(this.activity.getString(R.string.app_name))).append(" v").append(this.activity.getString(R.string.version_name)).toString());
                // getText keeps any styling in the resource, which getString would drop.
                builder.setMessage(this.activity.getText(R.string.rec_ayuda_texto));
                // Both buttons receive this listener; DismissListener2 only closes the dialog,
                // while CopyHelpListener reaches the activity through this listener's activity
                // field.
                builder.setPositiveButton(this.activity.getString(R.string.rec_aceptar), new DismissListener2(this));
                builder.setNeutralButton(this.activity.getString(R.string.rec_copiar), new CopyHelpListener(this));
                builder.create().show();
                return;
            default:
                return;
        }
    }
}
