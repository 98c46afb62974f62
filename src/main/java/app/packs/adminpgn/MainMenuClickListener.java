/*
 * Runs main menu options by position. Options 0 and 1 build dialogs with store links to engine
 * packages, and 2 opens the file explorer. Options 3 to 5 open the engine slot, settings and
 * uninstall lists. Option 6 trims the move list back to the current position and starts an engine
 * match. Option 7 switches between the evaluation bar and the notation panel, 8 toggles analysis,
 * and 9 stops engines and clears analysis output. Several options first stop auto play or
 * analysis, and positions outside 0 to 9 do nothing.
 */
package app.packs.adminpgn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class MainMenuClickListener implements DialogInterface.OnClickListener {
    /**
     * Activity whose state options 0 to 9 read and change. The cancel listeners and
     * DelayedRefreshRunnable reach it through this listener.
     */
    final PrincipalActivity activity;

    MainMenuClickListener(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int optionSelected) {
        switch (optionSelected) {
            case 0:
                // Auto play and analysis are stopped before the dialog appears. toggleAnalysis is
                // called only while analysis is on, so here it acts as a stop.
                if (activity.autoPlayOn) {
                    activity.stopAutoPlay();
                }
                if (activity.analyzing) {
                    activity.toggleAnalysis();
                }
                LinearLayout layout = new LinearLayout(activity);
                LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(paramsLL);
                TextView txv1 = new TextView(activity);
                txv1.setTextSize(16.0f);
                txv1.setText(activity.getString(R.string.rec_abre_app_playstore) + "\n" + activity.getString(R.string.rec_reiniciar_app));
                TextView txv2 = new TextView(activity);
                txv2.setPadding(0, 5, 0, 5);
                txv2.setTextSize(20.0f);
                String linkApp = "";
                // Devices at JELLY_BEAN or later get the stockfishengine package link, and older
                // ones get the _nopie package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    linkApp = "<a href=\"market://details?id=app.packs.stockfishengine\">";
                } else {
                    linkApp = "<a href=\"market://details?id=app.packs.stockfishengine_nopie\">";
                }
                if (!linkApp.equals("")) {
                    txv2.setText(Html.fromHtml(linkApp + "StockFish Chess Engine</a>"));
                    txv2.setMovementMethod(LinkMovementMethod.getInstance());
                    layout.addView(txv1);
                    layout.addView(txv2);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setView(layout);
                    builder.setNegativeButton(android.R.string.cancel, new CancelStoreDialogListener(this));
                    builder.create().show();
                    return;
                }
                return;
            case 1:
                String link32 = "";
                String link64 = "";
                if (activity.analyzing) {
                    activity.toggleAnalysis();
                }
                activity.getApplicationContext().getPackageManager();
                // Below JELLY_BEAN no library links are offered, and the option ends after a
                // message.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    activity.showMessage("old device / dispositivo antiguo", true);
                    return;
                }
                // Each link is added only for a supported ABI. With both ABIs the 64-bit link
                // comes first and ends in a line break, and with neither the link text is empty.
                if (PrincipalActivity.isAbiSupported("arm64-v8a")) {
                    link64 = "<a href=\"market://details?id=app.packs.chessenginesotherfish64pack\">"
                            + "Other (Stockfish) 64 Engines</a><br>";
                }
                if (PrincipalActivity.isAbiSupported("armeabi-v7a")) {
                    link32 = "<a href=\"market://details?id=app.packs.chessenginesotherfishpack\">"
                            + "Other (Stockfish) Engines</a>";
                }
                LinearLayout layoutLib = new LinearLayout(activity);
                LinearLayout.LayoutParams paramsLibLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutLib.setOrientation(LinearLayout.VERTICAL);
                layoutLib.setLayoutParams(paramsLibLL);
                TextView txv1Lib = new TextView(activity);
                txv1Lib.setTextSize(16.0f);
                txv1Lib.setText(activity.getString(R.string.rec_abre_app_playstore) + "\n" + activity.getString(R.string.rec_reiniciar_app));
                TextView txv2Lib = new TextView(activity);
                txv2Lib.setPadding(0, 5, 0, 5);
                txv2Lib.setTextSize(20.0f);
                txv2Lib.setText(Html.fromHtml(link64 + link32));
                txv2Lib.setMovementMethod(LinkMovementMethod.getInstance());
                layoutLib.addView(txv1Lib);
                layoutLib.addView(txv2Lib);
                AlertDialog.Builder builderLib = new AlertDialog.Builder(activity);
                builderLib.setView(layoutLib);
                builderLib.setNegativeButton(android.R.string.cancel, new CancelLibraryDialogListener(this));
                builderLib.create().show();
                return;
            case 2:
                if (activity.autoPlayOn) {
                    activity.stopAutoPlay();
                }
                if (activity.analyzing) {
                    activity.toggleAnalysis();
                }
                // The explorer opens at the current path with a *.* filter, and its result returns
                // to the activity's onActivityResult with request code 1100.
                Intent intent = new Intent(activity, ExplorerActivity.class);
                intent.putExtra("cla_OpcMenuArchivo", 1);
                intent.putExtra("cla_sPath", activity.currentPath);
                intent.putExtra("cla_sTipoFichero", "*.*");
                activity.startActivityForResult(intent, 1100);
                return;
            case 3:
                PrincipalActivity.showEngineSlotChoice(activity);
                return;
            case 4:
                PrincipalActivity.showEngineSettingsList(activity);
                return;
            case 5:
                PrincipalActivity.showUninstallEngineList(activity);
                return;
            case 6:
                // A finished game blocks the match only while currentFen equals the second '|'
                // field of the last positionHistory entry, that is, while the final position is
                // shown.
                if (activity.gameOver && activity.currentFen.equals(((String) activity.positionHistory.get(activity.positionHistory.size() - 1)).split("\\|")[1])) {
                    activity.showMessage(activity.getString(R.string.rec_partida_terminada), true);
                    return;
                }
                // At least one of the three engine flags must be set before a match can start.
                if (!activity.firstEngineActive && !activity.secondEngineActive && !activity.otherEngineActive) {
                    Toast.makeText(activity, activity.getString(R.string.rec_motor_no_activo), Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.stopAutoPlay();
                if (activity.playingEngine || activity.analyzing || activity.autoAnalysis) {
                    activity.stopEngines();
                    activity.engineThinking = false;
                }
                // In a FEN, field 5 is the full-move number and field 1 is the side to move.
                int numMov = Integer.valueOf(activity.currentFen.split(" ")[5]).intValue();
                int lastKeptIndex;
                // last ply index to keep, derived from the FEN full-move number and side to move
                if (activity.currentFen.split(" ")[1].equals("w")) {
                    lastKeptIndex = numMov * 2 - 2;
                } else {
                    lastKeptIndex = numMov * 2 - 1;
                }
                // Moves past lastKeptIndex are removed from the end backwards. For example, full
                // move 10 with black to move gives 10*2-1 = 19, so indexes 0 to 19 stay. A list of
                // 20 or fewer moves is left alone.
                if (lastKeptIndex <= activity.moveList.size() - 1) {
                    boolean break1 = false;
                    for (int idx = activity.moveList.size() - 1; idx >= 0 && !break1; idx--) {
                        if (idx > lastKeptIndex) {
                            activity.moveList.remove(idx);
                        } else {
                            break1 = true;
                        }
                    }
                }
                // engineMode 26 and engineMatchRunning are set before startEngineMatch runs from
                // the runnable posted 50 ms later.
                activity.engineMode = 26;
                activity.engineMatchRunning = true;
                new Handler().postDelayed(new DelayedRefreshRunnable(this), 50);
                return;
            case 7:
                // When the bar is not shown, it is made visible and analysis is toggled. When it
                // is shown, analysis is stopped, the notation panel is made visible and the bar is
                // hidden.
                if (!activity.evalBarShown) {
                    if (activity.evalBar.getVisibility() == View.GONE) {
                        activity.evalBar.setVisibility(View.VISIBLE);
                    }
                    activity.evalBarShown = true;
                    // Called without checking analyzing, so the resulting state depends on whether
                    // analysis was already on.
                    activity.toggleAnalysis();
                    return;
                }
                if (activity.analyzing) {
                    activity.toggleAnalysis();
                }
                if (activity.notationScroll.getVisibility() != View.VISIBLE) {
                    activity.notationScroll.setVisibility(View.VISIBLE);
                }
                if (activity.evalBar.getVisibility() == View.VISIBLE) {
                    activity.evalBar.setVisibility(View.GONE);
                }
                activity.evalBarShown = false;
                return;
            case 8:
                activity.toggleAnalysis();
                return;
            case 9:
                // While an engine game is on, only the analysis lists are cleared, and the labels
                // and board are left as they are.
                boolean borrarTablero = true;
                if (activity.playingEngine) {
                    borrarTablero = false;
                }
                // Engines are stopped only if some engine activity is flagged and at least one
                // engine is active.
                if ((activity.playingEngine || activity.analyzing || activity.autoAnalysis || activity.engineMatchRunning) && (activity.firstEngineActive || activity.secondEngineActive || activity.otherEngineActive)) {
                    activity.stopEngines();
                    activity.engineMatchRunning = false;
                    activity.engineThinking = false;
                }
                // Analysis lines, evaluations and arrows are cleared in every case.
                activity.analysisLines.clear();
                activity.analysisEvals.clear();
                activity.analysisArrows.clear();
                if (borrarTablero) {
                    // The analysis label is blanked only when it reads "A"; any other text stays.
                    if (activity.analysisLabel.getText().toString().equals("A")) {
                        activity.analysisLabel.setText("");
                    }
                    activity.bookTextView.setText("");
                    activity.bookText = "";
                    activity.evalLabel.setText("");
                    activity.evalText = "";
                    activity.clearAnalysis();
                    // invalidate makes the board view redraw without the cleared analysis.
                    activity.boardView.invalidate();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
