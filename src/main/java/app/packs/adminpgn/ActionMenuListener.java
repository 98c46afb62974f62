/*
 * Handles picks from an action menu by index, working only through the shared PrincipalActivity
 * that holds all game state. Index 0 opens the move list dialog. Index 1 opens the moves screen
 * with a snapshot of text, tag, pair-map and color extras. Index 2 toggles autoplay, 3 reloads the
 * stored previous moves text, 4 reloads the commented text with brace comments removed, and 5
 * opens the go-to-move dialog. Other indices do nothing.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

final class ActionMenuListener implements DialogInterface.OnClickListener {
    /**
     * Every branch reads and changes this activity; the listener keeps no other state.
     */
    final PrincipalActivity activity;

    ActionMenuListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent intent;
        String dMov;
        switch (which) {
            case 0:
                // If an engine is playing either side, its analysis is stopped before the list
                // dialog opens.
                if (activity.engineActive && (activity.engineForWhite || activity.engineForBlack))
                    activity.stopAnalysis();
                activity.showMoveListDialog();
                break;
            case 1:
                intent = new Intent(activity, JugadasActivity.class);
                intent.putExtra("cla_nomFichero", activity.currentFilePath);
                intent.putExtra("cla_JugadasTV", activity.movesText);
                intent.putExtra("cla_textoGeneral", activity.generalText);
                activity.addTagExtras(intent);
                intent.putExtra("cla_Adjudicacion", activity.adjudication);
                // This is the index of the last move. A history of 5 positions gives 4, and a
                // history holding only the start position gives 0.
                intent.putExtra("cla_iUltJug", activity.positionHistory.size() - 1);
                intent.putExtra("cla_TamannoJugadas", activity.movesTextSize);
                // Each pair map is flattened to "key=value" strings so the next screen can rebuild
                // it; an entry 12→40 becomes "12=40". The order follows the map's index order.
                ArrayList<String> aParLLaves = new ArrayList<String>();
                for (int t = 0; t < activity.bracePairs.size(); t++)
                    aParLLaves.add(activity.bracePairs.keyAt(t) + "=" + activity.bracePairs.valueAt(t));
                intent.putStringArrayListExtra("cla_paresLlaves", aParLLaves);
                ArrayList<String> aParParentesis = new ArrayList<String>();
                for (int t = 0; t < activity.parenthesisPairs.size(); t++)
                    aParParentesis.add(activity.parenthesisPairs.keyAt(t) + "=" + activity.parenthesisPairs.valueAt(t));
                intent.putStringArrayListExtra("cla_paresParentesis", aParParentesis);
                ArrayList<String> aParJugadasNum = new ArrayList<String>();
                for (int t = 0; t < activity.moveNumberPairs.size(); t++)
                    aParJugadasNum.add(activity.moveNumberPairs.keyAt(t) + "=" + activity.moveNumberPairs.valueAt(t));
                intent.putStringArrayListExtra("cla_paresJugadasNum", aParJugadasNum);
                // Both comment flags are false whenever there is no commented text, whatever
                // showComments says.
                intent.putExtra("cla_MostrarComentarios", !activity.commentedMovesText.equals("") && activity.showComments);
                intent.putExtra("cla_VariantesPrincipio", !activity.commentedMovesText.equals("") && activity.showComments && activity.variationsAtStart);
                intent.putExtra("cla_colorFondo", activity.backgroundColor);
                intent.putExtra("cla_ colorTemasPosElegida", activity.highlightColor);
                intent.putExtra("cla_colorJugadas", activity.movesColor);
                intent.putExtra("cla_colorNumerosJugadas", activity.moveNumbersColor);
                intent.putExtra("cla_colorComentarios", activity.commentsColor);
                intent.putExtra("cla_colorVariantes", activity.variationsColor);
                intent.putExtra("cla_colorNAGs", activity.nagsColor);
                intent.putExtra("cla_indIzq", activity.leftIndex);
                intent.putExtra("cla_indDcha", activity.rightIndex);
                // The result comes back to the activity's onActivityResult under request code
                // 2100.
                activity.startActivityForResult(intent, 2100);
                break;
            case 2:
                if (activity.autoPlayOn)
                    activity.stopAutoPlay();
                else
                    activity.startAutoPlay();
                break;
            case 3:
                // Nothing happens when no previous text is stored. Either kind of non-empty
                // current text allows the reload. The stored text is cleared before loadGame, so a
                // second tap finds it empty.
                if (!activity.previousMovesText.equals("")) { // si hay jugadas anteriores guardadas
                    dMov = "";
                    if (!activity.commentedMovesText.equals(""))
                        dMov = activity.previousMovesText;
                    else if (!activity.movesText.equals(""))
                        dMov = activity.previousMovesText;
                    if (!dMov.equals("")) {
                        activity.previousMovesText = "";
                        activity.loadGame(dMov, false, false);
                    }
                }
                break;
            case 4:
                // Keeps only the characters outside brace comments, so "1.e4 {good} e5" becomes
                // "1.e4  e5". The braces are dropped and nesting is not counted, so the first '}'
                // ends a comment. Text with no '{' leaves dMov empty and skips the reload.
                boolean bEntraLlave = false;
                dMov = "";
                if (activity.commentedMovesText.indexOf("{") >= 0) {
                    for (int lJ = 0; lJ < activity.commentedMovesText.length(); lJ++) {
                        if (activity.commentedMovesText.charAt(lJ) == '{')
                            bEntraLlave = true;
                        else if (activity.commentedMovesText.charAt(lJ) == '}')
                            bEntraLlave = false;
                        else if (!bEntraLlave)
                            dMov += activity.commentedMovesText.charAt(lJ);
                    }
                }
                if (!dMov.equals(""))
                    activity.loadGame(dMov, false, false);
                break;
            case 5:
                activity.showGoToMoveDialog();
                break;
        }
    }
}
