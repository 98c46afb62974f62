package app.packs.adminpgn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.net.Uri;
import java.util.ArrayList;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PgnTest {
    static final String G1 = "[Event \"Open\"]\n[Site \"Bilbao\"]\n[Date \"2024.01.02\"]\n[Round \"1\"]\n[White \"Carlsen\"]\n[Black \"Anand\"]\n[Result \"1-0\"]\n[ECO \"C20\"]\n\n1. e4 {best} e5 2. Nf3 1-0\n\n";
    static final String G2 = "[Event \"Cup\"]\n[Site \"Linares\"]\n[Date \"2023.05.06\"]\n[Round \"2\"]\n[White \"Kasparov\"]\n[Black \"Karpov\"]\n[Result \"1/2-1/2\"]\n[ECO \"B10\"]\n\n1. e4 c6 1/2-1/2\n\n";
    static final String G3 = "[Event \"Open\"]\n[Site \"Bilbao\"]\n[Date \"2024.01.03\"]\n[Round \"3.1\"]\n[White \"Carlsen\"]\n[Black \"Caruana\"]\n[Result \"0-1\"]\n[ECO \"A40\"]\n\n1. d4 d5 2. c4 0-1\n\n";
    PrincipalActivity a;

    @Before
    public void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        a = Robolectric.buildActivity(PrincipalActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    String write(String name, String text) throws Exception {
        File f = new File(a.pgnDirectory, name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f.getPath();
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    void open(String name, String text) throws Exception {
        a.openPgnFile(write(name, text));
        idle();
    }

    /** Opens a menu (main 0, file 2, game 3 of the action bar's list) and taps its item. */
    void menu(int which, int item) {
        if (which == 0) a.showMenu(R.array.menu_principal, new MenuClickListener(a));
        else if (which == 2) PrincipalActivity.access$3200(a);
        else PrincipalActivity.access$3300(a);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    Intent started() {
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static <T extends Activity> T screen(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Hands the result of a finished screen back to the main screen as Android does. */
    void back(Activity s, Intent request) {
        shadowOf(a).receiveResult(request, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        idle();
    }

    String title() {
        return a.titleText.getText().toString();
    }

    /** The first view under root whose text or hint is s. */
    static View find(View root, String s) {
        if (root instanceof TextView) {
            TextView t = (TextView) root;
            if (s.equals(t.getText().toString()) || (t.getHint() != null && s.equals(t.getHint().toString()))) return root;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), s);
                if (v != null) return v;
            }
        return null;
    }

    static String lastDialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(d).getMessage());
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void openFileListsItsGamesAndShowsTheFirstThenReloadReopensIt() throws Exception {
        write("three.pgn", G1 + G2 + G3);
        menu(2, 0);
        Intent req = started();
        assertEquals(2, req.getIntExtra("cla_OpcMenuArchivo", 0));
        ExplorerActivity e = screen(ExplorerActivity.class, req);
        android.widget.ListView lv = e.findViewById(R.id.id_lvExplorer);
        shadowOf(lv).performItemClick(e.names.indexOf("three.pgn"));
        back(e, req);
        assertEquals(3, a.gameListAdapter.items.size());
        assertEquals(" Carlsen (1-0) Anand", title());
        String path = new File(a.pgnDirectory, "three.pgn").getPath();
        assertEquals(path, a.preferences.getString("cla_NomFichAbierto", ""));
        write("three.pgn", G2 + G3);
        menu(2, 2);
        assertEquals(2, a.gameListAdapter.items.size());
        assertEquals(" Kasparov (\u00bd-\u00bd) Karpov", title());
    }

    @Test
    public void gameListScreenReturnsTheChosenGame() throws Exception {
        open("three.pgn", G1 + G2 + G3);
        menu(3, 1);
        Intent req = started();
        assertEquals(0, req.getIntExtra("cla_PartidaSelLista", -1));
        PartidasActivity p = screen(PartidasActivity.class, req);
        assertEquals(3, p.listView.getAdapter().getCount());
        shadowOf(p.listView).performItemClick(2);
        back(p, req);
        assertEquals(" Carlsen (0-1) Caruana", title());
    }

    @Test
    public void nextAndPreviousButtonsLoadTheNeighbourGames() throws Exception {
        open("three.pgn", G1 + G2 + G3);
        find(a.navigationBar, ">>").performClick();
        idle();
        assertEquals(" Kasparov (\u00bd-\u00bd) Karpov", title());
        find(a.navigationBar, ">>").performClick();
        idle();
        assertEquals(" Carlsen (0-1) Caruana", title());
        find(a.navigationBar, "<<").performClick();
        idle();
        assertEquals(2, a.selectedGameNumber);
        assertEquals(" Kasparov (\u00bd-\u00bd) Karpov", title());
    }

    @Test
    public void filterListsOnlyMatchingGamesAndNoFilterListsAllAgain() throws Exception {
        open("three.pgn", G1 + G2 + G3);
        menu(3, 8);
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) find(d, "White")).setText("carlsen");
        find(d, a.getString(R.string.rec_aceptar)).performClick();
        idle();
        assertEquals(2, a.gameListAdapter.items.size());
        assertTrue(a.gameListAdapter.items.get(1).startsWith("3 Carlsen - Caruana"));
        assertEquals(PartidasActivity.class.getName(), started().getComponent().getClassName());
        find(a.navigationBar, ">>").performClick();
        assertEquals(a.getString(R.string.rec_no_partida_sel), ShadowToast.getTextOfLatestToast());
        menu(3, 8);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.pgn_quitar_filtro)).performClick();
        idle();
        assertEquals(3, a.gameListAdapter.items.size());
    }

    @Test
    public void saveAppendsTheGameWithItsTagsToTheOpenFile() throws Exception {
        String path = write("g3.pgn", G3);
        a.openPgnFile(path);
        idle();
        menu(3, 4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.rec_fichero_guardado), ShadowToast.getTextOfLatestToast());
        java.util.ArrayList<String> games = LoadGameTask.splitGames(read(path));
        assertEquals(2, games.size());
        assertTrue(games.get(1).contains("[White \"Carlsen\"]\r\n[Black \"Caruana\"]"));
        assertTrue(games.get(1).contains("1.d4 d5 2.c4 0-1"));
    }

    @Test
    public void saveToANewMonthlyBaseFile() throws Exception {
        open("g3.pgn", G3);
        menu(3, 4);
        press(AlertDialog.BUTTON_NEUTRAL);
        Intent req = started();
        java.util.Calendar c = java.util.Calendar.getInstance();
        String name = String.format("Base%02d%02d.pgn", c.get(java.util.Calendar.YEAR) % 100, c.get(java.util.Calendar.MONTH) + 1);
        assertEquals(name, req.getStringExtra("cla_sNomFichero"));
        ExplorerActivity e = screen(ExplorerActivity.class, req);
        e.okButton.performClick();
        back(e, req);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(read(new File(a.pgnDirectory, name).getPath()).contains("1.d4 d5 2.c4 0-1"));
    }

    @Test
    public void newPgnFileGetsTheCurrentGame() throws Exception {
        open("g3.pgn", G3);
        write("x.fen", "8/8/8/8/8/8/8/8 w - - 0 1\n");
        menu(2, 1);
        Intent req = started();
        ExplorerActivity e = screen(ExplorerActivity.class, req);
        assertTrue(e.names.contains("g3.pgn"));
        assertFalse(e.names.contains("x.fen"));
        e.nameField.setText("nuevo");
        e.okButton.performClick();
        back(e, req);
        press(AlertDialog.BUTTON_POSITIVE);
        String text = read(new File(a.pgnDirectory, "nuevo.pgn").getPath());
        assertTrue(text.contains("[White \"Carlsen\"]"));
        assertTrue(text.contains("1.d4 d5 2.c4 0-1"));
    }

    @Test
    public void editedTagsComeBackAndAreCopied() throws Exception {
        open("g3.pgn", G3);
        menu(0, 1);
        Intent req = started();
        assertEquals("Carlsen", req.getStringExtra("cla_White"));
        EtiquetasActivity e = screen(EtiquetasActivity.class, req);
        ((EditText) e.fields.get(4)).setText("Magnus");
        e.okButton.performClick();
        back(e, req);
        assertEquals(" Magnus (0-1) Caruana", title());
        menu(3, 2);
        assertEquals(a.getString(R.string.rec_partida_copiada), ShadowToast.getTextOfLatestToast());
        assertTrue(clip().contains("[White \"Magnus\"]"));
    }

    String clip() {
        return ((android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void pasteLoadsTheClipboardGameAndShareSendsItAsPgn() throws Exception {
        open("g3.pgn", G3);
        ((android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("pgn", G2));
        menu(3, 3);
        assertEquals(" Kasparov (\u00bd-\u00bd) Karpov", title());
        menu(3, 5);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/x-chess-pgn", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("[Black \"Karpov\"]\r\n[Result \"1/2-1/2\"]"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("1.e4 c6 1/2-1/2"));
    }

    @Test
    public void analyseWithoutTheCompanionAppOffersItsStoreLink() throws Exception {
        open("g3.pgn", G3);
        menu(3, 6);
        assertNotNull(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), a.getString(R.string.rec_abre_app_playstore)));
    }

    @Test
    public void addToFavouritesThenOpenThem() throws Exception {
        menu(2, 3);
        assertEquals(a.getString(R.string.rec_fichero_no_encontrado), ShadowToast.getTextOfLatestToast());
        open("g3.pgn", G3);
        menu(2, 7);
        press(AlertDialog.BUTTON_POSITIVE);
        String fav = a.appDirectory + "/fav1.pgn";
        assertTrue(read(fav).contains("1.d4 d5 2.c4 0-1"));
        menu(2, 3);
        assertEquals(fav, a.currentFilePath);
        assertEquals(" Carlsen (0-1) Caruana", title());
    }

    @Test
    public void newFenFileSavesThePositionAndPickingTheFileOffersIt() throws Exception {
        open("g3.pgn", G3);
        a.goToMove(3);
        String fen = a.currentFen;
        menu(2, 9);
        Intent req = started();
        ExplorerActivity e = screen(ExplorerActivity.class, req);
        e.nameField.setText("pos");
        e.okButton.performClick();
        back(e, req);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(fen, read(new File(a.fenDirectory, "pos.fen").getPath()).trim());
        a.goToMove(0);
        menu(2, 9);
        press(AlertDialog.BUTTON_POSITIVE);
        req = started();
        e = screen(ExplorerActivity.class, req);
        shadowOf((ListView) e.findViewById(R.id.id_lvExplorer)).performItemClick(e.names.indexOf("pos.fen"));
        back(e, req);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(fen.replaceAll(" \\d+ \\d+$", ""), a.currentFen.replaceAll(" \\d+ \\d+$", ""));
    }

    @Test
    public void workingFolderBecomesThePgnFolder() {
        File sub = new File(a.pgnDirectory, "club");
        sub.mkdirs();
        menu(2, 8);
        Intent req = started();
        ExplorerActivity e = screen(ExplorerActivity.class, req);
        shadowOf((ListView) e.findViewById(R.id.id_lvExplorer)).performItemClick(e.names.indexOf("club/"));
        e.okButton.performClick();
        back(e, req);
        assertEquals(sub.getPath(), a.pgnDirectory.getPath());
        assertEquals(sub.getPath(), a.preferences.getString("cla_DirTrabajo", ""));
    }

    @Test
    public void sharedPgnTextAndAViewedFileOpenTheirGame() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/x-chess-pgn").putExtra(Intent.EXTRA_TEXT, G2);
        PrincipalActivity b = Robolectric.buildActivity(PrincipalActivity.class, send).setup().get();
        idle();
        assertEquals(" Kasparov (\u00bd-\u00bd) Karpov", b.titleText.getText().toString());
        String path = write("three.pgn", G1 + G2 + G3);
        b = Robolectric.buildActivity(PrincipalActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)))).setup().get();
        idle();
        assertEquals(3, b.gameListAdapter.items.size());
        assertEquals(" Carlsen (1-0) Anand", b.titleText.getText().toString());
    }

    @Test
    public void helpShowsItsTextAndCopiesIt() {
        menu(0, 12);
        assertEquals(a.getString(R.string.app_name) + " v" + a.getString(R.string.version_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(a.getText(R.string.rec_ayuda_texto).toString(), clip());
    }

    @Test
    public void backKeyReturnsToTheListAndBackFromTheListLeaves() throws Exception {
        open("three.pgn", G1 + G2 + G3);
        a.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent req = started();
        assertEquals(PartidasActivity.class.getName(), req.getComponent().getClassName());
        shadowOf(a).receiveResult(req, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(a.isFinishing());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void multiGameFilesSplitAtEachGameAndFiltersKeepTheGameNumbers() throws Exception {
        String odd = "[White \"Tal\"]\n[Black \"Botvinnik\"]\n[Result \"1-0\"]\n1. e4 {a line\n[Event \"inside\"] comment} e5 1-0\n"
                + "% escape line\n[Event \"Next\"]\n[White \"Smyslov\"]\n1. d4 *\n";
        ArrayList<String> games = LoadGameTask.splitGames(G1 + G2 + odd + G3);
        assertEquals(5, games.size());
        assertTrue(games.get(2).contains("[Event \"inside\"] comment} e5 1-0"));
        assertTrue(games.get(3).startsWith("[Event \"Next\"]"));
        open("five.pgn", G1 + G2 + odd + G3);
        assertEquals(5, a.gameListAdapter.items.size());
        assertTrue(a.gameListAdapter.items.get(2).startsWith("3 Tal - Botvinnik\n"));
        String[][] cases = { { "eco", "B1", "2" }, { "round", "3", "5" }, { "result", "1/2-1/2", "2" }, { "date", "2024.01", "1 5" }, { "site", "bilb", "1 5" } };
        for (String[] c : cases) {
            a.filterEco = c[0].equals("eco") ? c[1] : "";
            a.filterRound = c[0].equals("round") ? c[1] : "";
            a.filterRoundNumber = c[0].equals("round") ? Integer.parseInt(c[1]) : 0;
            a.filterResult = c[0].equals("result") ? c[1] : "";
            a.filterDate = c[0].equals("date") ? c[1] : "";
            a.filterSite = c[0].equals("site") ? c[1] : "";
            a.filterEnabled = true;
            new LoadGameTask(a).execute();
            idle();
            StringBuilder n = new StringBuilder();
            for (String entry : a.gameListAdapter.items) n.append(n.length() == 0 ? "" : " ").append(LoadGameTask.entryNumber(entry));
            assertEquals(c[0], c[2], n.toString());
        }
    }

    @Test
    public void gameMenuGuardsShowTheirMessages() throws Exception {
        int[][] cases = { { 2, 2, R.string.rec_nombre_fichero_vacio }, { 3, 1, R.string.rec_lista_sin_partidas }, { 3, 4, R.string.rec_partida_sin_texto } };
        for (int[] c : cases) {
            menu(c[0], c[1]);
            assertEquals(a.getString(c[2]), ShadowToast.getTextOfLatestToast());
        }
        open("g1.pgn", G1);
        menu(3, 4);
        assertEquals(a.getString(R.string.rec_no_guardar_con_coments), ShadowToast.getTextOfLatestToast());
        menu(3, 2);
        assertEquals(a.getString(R.string.rec_no_copiar_con_coments), ShadowToast.getTextOfLatestToast());
        String[][] pastes = { { G2 + G3, "rec_solo_una_partida" }, { "1. e4 e5", "rec_partida_mal_formada" } };
        for (String[] p : pastes) {
            ((android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText("pgn", p[0]));
            menu(3, 3);
            assertEquals(a.getString(a.getResources().getIdentifier(p[1], "string", a.getPackageName())), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(" Carlsen (1-0) Anand", title());
    }

    @Test
    public void savedMovetextIsWrappedAt80ColumnsWithCrlfAndADrawIsWrittenInFull() throws Exception {
        StringBuilder moves = new StringBuilder();
        for (int i = 0; i < 12; i++) moves.append(i * 4 + 1).append(". Nf3 Nf6 ").append(i * 4 + 2).append(". Ng1 Ng8 ").append(i * 4 + 3).append(". Nc3 Nc6 ").append(i * 4 + 4).append(". Nb1 Nb8 ");
        String long1 = G2.replace("1. e4 c6 1/2-1/2", moves + "1/2-1/2");
        String path = write("long.pgn", long1);
        a.openPgnFile(path);
        idle();
        assertEquals(97, a.positionHistory.size());
        menu(3, 4);
        press(AlertDialog.BUTTON_POSITIVE);
        String saved = LoadGameTask.splitGames(read(path)).get(1);
        assertTrue(saved.contains("[Result \"1/2-1/2\"]\r\n"));
        assertTrue(saved.trim().endsWith("Nb8 1/2-1/2"));
        String body = saved.substring(saved.indexOf("\r\n\r\n") + 4).trim();
        assertTrue(body.split("\r\n").length > 5);
        for (String line : body.split("\r\n")) assertTrue(line, line.length() <= 80 && !line.contains("\n"));
    }
}
