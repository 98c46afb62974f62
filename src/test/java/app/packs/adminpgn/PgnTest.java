package app.packs.adminpgn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
}
