/*
 * Handles the main game menu by index: tags screen, game list, copy, paste, save, share, sending
 * the game to an external analysis app, toggling live download from a URL, and the filter dialog.
 * Every branch works through the shared PrincipalActivity. Copy, save and share all refuse when
 * the game has no text, or when comments are shown and commented text exists. Copy and share
 * restore the brace delimiters before export. The tags screen returns its result under request
 * code 2000.
 */
package app.packs.adminpgn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MenuClickListener2 implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    MenuClickListener2(PrincipalActivity activity) { this.activity = activity; }
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent;
                switch (which) {
                case 0:// Etiquetas

                    // When moves exist, the ply count tag is refreshed from the history, so 21
                    // stored positions give "20". With only the start position, the old value
                    // stays.
                    if (activity.positionHistory.size() >1)
                        activity.gameHeader.plyCount=(String.valueOf(activity.positionHistory.size() - 1));
                    intent = new Intent(activity, EtiquetasActivity.class);
                    intent.putExtra("cla_JugadasTV", activity.movesText);
                    activity.addTagExtras(intent);
                    // The save flags for the optional tags are passed as booleans alongside the
                    // tag values.
                    intent.putExtra("cla_GrabarEco", activity.saveEco);
                    intent.putExtra("cla_GrabarOpening", activity.saveOpening);
                    intent.putExtra("cla_GrabarVariation", activity.saveVariation);
                    intent.putExtra("cla_GrabarWhiteElo", activity.saveWhiteElo);
                    intent.putExtra("cla_GrabarBlackElo", activity.saveBlackElo);
                    intent.putExtra("cla_GrabarPlyCount", activity.savePlyCount);
                    intent.putExtra("cla_GrabarEventDate", activity.saveEventDate);
                    intent.putExtra("cla_GrabarTimeControl", activity.saveTimeControl);
                    intent.putExtra("cla_GrabarTermination", activity.saveTermination);
                    intent.putExtra("cla_GrabarTerminationDetails", activity.saveTerminationDetails);
                    intent.putExtra("cla_GrabarAnnotator", activity.saveAnnotator);
                    intent.putExtra("cla_GrabarDevice", activity.saveDevice);
                    intent.putExtra("cla_GrabarWhiteType", activity.saveWhiteType);
                    intent.putExtra("cla_GrabarBlackType", activity.saveBlackType);
                    intent.putExtra("cla_GrabarOtherTags", activity.saveOtherTags);
                    activity.startActivityForResult(intent, 2000);
                    break;
                case 1: // Lista partidas
                    // If the game list is already showing (state 1), only a message appears. The
                    // list opens when it has two or more entries, or exactly one once a game is
                    // loaded; otherwise the no-games message shows.
                    if (activity.showGameList && activity.gameListState == 1) {
                        activity.showMessage(activity.getString(R.string.rec_lista_partidas_mostrando), true);
                    } else if (activity.gameListAdapter.items.size() > 1 || (activity.gameListAdapter.items.size() == 1 && activity.gameLoaded)) {
                        activity.showGameList();
                    } else {
                        activity.showMessage(activity.getString(R.string.rec_lista_sin_partidas), true);
                    }
                    break;
                case 2: // Copiar la partida
                    // Empty general text is reported first, then the comments-showing case blocks
                    // copying. Only when both checks pass does anything reach the clipboard.
                    String gameText = "";
                    if (activity.generalText.equals(""))
                        activity.showMessage(activity.getString(R.string.rec_partida_sin_texto), true);
                    else if (!activity.commentedMovesText.equals("") && activity.showComments) {
                        activity.showMessage(activity.getString(R.string.rec_no_copiar_con_coments), true);
                    } else {
                        gameText = activity.movesText;
                        // En modo comentarios se restauran las llaves de los comentarios
                        if (activity.bracePairs.size() > 0 && activity.showComments) {
                            char dato_char[] = gameText.toCharArray();
                            for (int t = 0; t < activity.bracePairs.size(); t++) {
                                dato_char[activity.bracePairs.keyAt(t)] = '{';
                                dato_char[activity.bracePairs.valueAt(t)] = '}';
                            }
                            gameText =String.valueOf(dato_char);
                        }
                        gameText = PrincipalActivity.prepareExportText(gameText);
                        // The success message appears only when the clipboard helper returns true;
                        // a false result shows nothing here.
                        boolean correcto = activity.fileHelper.copyToClipboard(gameText);
                        if (correcto)
                            activity.showMessage(activity.getString(R.string.rec_partida_copiada), true);
                    }
                    break;
                case 3: // Pegar partida
                    String pasted = activity.fileHelper.getClipboardText();
                    // The trimmed clipboard text must contain "[EVENT " in any letter case. Text
                    // without it, including empty text, is reported as malformed.
                    pasted = pasted.trim();
                    boolean correcto = true;
                    if (pasted.toUpperCase().indexOf("[EVENT ") >= 0) {
                        // The search for a second "[EVENT " starts five characters past the first
                        // one. The tag is seven characters long, so the first tag cannot match
                        // itself. Any further match means more than one game, which is rejected.
                        if (pasted.toUpperCase().indexOf("[EVENT ", pasted.toUpperCase().indexOf("[EVENT ") + 5) >= 0) {
                            activity.showMessage(activity.getString(R.string.rec_solo_una_partida), true);
                            correcto = false;
                        }
                    } else {
                        activity.showMessage(activity.getString(R.string.rec_partida_mal_formada), true);
                        correcto = false;
                    }
                        if (correcto) {
                        if (!pasted.equals("")) {
                            // Preparation runs before loading. Text over 11000 characters also
                            // gets the large game preparation, but only when both limit settings
                            // are on; 12000 characters with either setting off loads normally.
                            activity.prepareForPaste();
                            if(pasted.length() > 11000 && activity.limitLargeGames && activity.largeGameLimitActive)
                                activity.prepareLargeGame();
                            activity.loadGame(pasted, true, false);
                        }
                    }
                    break;
                case 4: // Guardar la partida
                    if (activity.generalText.equals(""))
                        activity.showMessage(activity.getString(R.string.rec_partida_sin_texto), true);
                    else if (!activity.commentedMovesText.equals("") && activity.showComments) {
                        activity.showMessage(activity.getString(R.string.rec_no_guardar_con_coments), true);
                    } else {
                        // Saving is handed entirely to saveGame, after the same checks used for
                        // copying.
                        activity.saveGame();
                    }
                    break;
                case 5: // Compartir la partida

                    if (activity.generalText.equals(""))
                        activity.showMessage(activity.getString(R.string.rec_partida_sin_texto), true);
                    else if (!activity.commentedMovesText.equals("") && activity.showComments) {
                        activity.showMessage(activity.getString(R.string.rec_no_compartir_coments), true);
                    } else {
                        // Uses the same brace restoration and export preparation as copying, but
                        // sends the result to the share helper instead of the clipboard.
                        String shareText = activity.movesText;
                        // En modo comentarios se restauran las llaves de los comentarios
                        if (activity.bracePairs.size() > 0 && activity.showComments) {
                            char dato_char[] = shareText.toCharArray();
                            for (int t=0;t<activity.bracePairs.size();t++) {
                                dato_char[activity.bracePairs.keyAt(t)]='{';
                                dato_char[activity.bracePairs.valueAt(t)]='}';
                            }
                            shareText=String.valueOf(dato_char);
                        }
                        shareText = PrincipalActivity.prepareExportText(shareText);
                        activity.fileHelper.shareText(shareText);
                    }
                    break;
                case 6: // Analizar la partida

                    if (activity.generalText.equals(""))
                        activity.showMessage(activity.getString(R.string.rec_partida_sin_texto), true);
                    else {
                        // An empty result from buildGameForAnalysis stops here without any
                        // message.
                        String pgn = activity.buildGameForAnalysis();
                        if (!pgn.equals("")) {
                            pgn = PrincipalActivity.prepareExportText(pgn);
                            // getLaunchIntentForPackage returns null when the package is not
                            // installed or has no launcher activity. In that case a dialog with a
                            // store link is shown instead.
                            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("app.packs.ajedrezmotores");
                            if (launchIntent != null) {
                                launchIntent.putExtra("cla_JugadasAdminPgn", pgn);
                                activity.startActivity(launchIntent);
                            } else {
                                LinearLayout contenedor = new LinearLayout(activity);
                                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                contenedor.setOrientation(LinearLayout.VERTICAL);
                                contenedor.setLayoutParams(lp);
                                TextView textView1 = new TextView(activity);
                                textView1.setTextSize(16);
                                textView1.setText(activity.getString(R.string.rec_abre_app_playstore));
                                TextView textView2 = new TextView(activity);
                                textView2.setPadding(0, 5, 0, 5);
                                textView2.setTextSize(20);
                                String url = "<a href=\"market://details?id=app.packs.ajedrezmotores\">" + activity.getString(R.string.rec_ajedrezmotores) + "</a>";
                                textView2.setText(Html.fromHtml(url));
                                // The HTML anchor becomes clickable only because
                                // LinkMovementMethod is set on this view.
                                textView2.setMovementMethod(LinkMovementMethod.getInstance());
                                contenedor.addView(textView1);
                                contenedor.addView(textView2);
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setView(contenedor);
                                // Cancel gets an empty listener, so pressing it just closes the
                                // dialog.
                                builder.setNegativeButton(android.R.string.cancel, new EmptyClickListener2(this));
                                builder.create().show();
                            }
                        }
                    }
                    break;
                case 7: // Descargar desde la URL
                    boolean bMostrar = true;
                    // The toggle runs only when a download URL is set; otherwise a message says no
                    // URL exists.
                    if (!activity.downloadUrl.equals("")) {
                        // This is a toggle. When liveFollowEnabled is false it becomes true. When true,
                        // bMostrar is flipped to false and assigned, so liveFollowEnabled becomes false.
                        activity.liveFollowEnabled = !activity.liveFollowEnabled ? bMostrar : (bMostrar = !bMostrar);
                        if (activity.liveFollowEnabled) {
                            // liveRefreshOn is set before the task is posted to the handler.
                            activity.liveRefreshOn = true;
                            activity.liveHandler.post(activity.liveRunnable);
                        } else {
                            // Turning live follow off goes through stopDownload.
                            activity.stopDownload();
                        }
                    } else {
                        activity.showMessage(activity.getString(R.string.rec_no_existe_url), true);
                    }
                    break;
                case 8:
                    activity.showFilterDialog();
                    break;
                }
            }
        }
