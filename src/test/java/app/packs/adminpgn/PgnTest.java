/*
 * Tests PrincipalActivity's main, file and game menus on PGN files the test writes into
 * a.pgnDirectory. AsyncTasks are made to run inline, so each menu action and its load finish once
 * the main looper is idled. Screens the activity starts for a result are built by hand from the
 * started intent, driven, and their result fed back with receiveResult. Most asserts read the
 * title, the game list items, toasts, the clipboard or the written files.
 */
package app.packs.adminpgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** The PGN jobs from the main screen, on files the test writes to the app's PGN folder. */
@RunWith(RobolectricTestRunner.class)
public class PgnTest {
    /**
     * The order fixes which value of g's varargs goes to which tag; index 6 is Result, which g
     * also appends as the game's terminator.
     */
    static final String[] TAGS = { "Event", "Site", "Date", "Round", "White", "Black", "Result", "ECO" };
    static final String G1 = g("1. e4 {best} e5 2. Nf3", "Open", "Bilbao", "2024.01.02", "1", "Carlsen", "Anand", "1-0", "C20");
    static final String G2 = g("1. e4 c6", "Cup", "Linares", "2023.05.06", "2", "Kasparov", "Karpov", "1/2-1/2", "B10");
    static final String G3 = g("1. d4 d5 2. c4", "Open", "Bilbao", "2024.01.03", "3.1", "Carlsen", "Caruana", "0-1", "A40");
    /**
     * Expected titles: White, the result in brackets and Black, with a leading space; a draw is
     * shown with the ½ character.
     */
    static final String T1 = " Carlsen (1-0) Anand", T2 = " Kasparov (\u00bd-\u00bd) Karpov", T3 = " Carlsen (0-1) Caruana";
    static final String ALL = G1 + G2 + G3;
    PrincipalActivity a;

    static String g(String moves, String... v) {
        String s = "";
        // Builds eight tag lines, a blank line, the moves with the result, and a blank line that
        // separates games when several are joined.
        for (int i = 0; i < 8; i++) s += "[" + TAGS[i] + " \"" + v[i] + "\"]\n";
        return s + "\n" + moves + " " + v[6] + "\n\n";
    }

    @Before
    public void start() {
        // Runnable::run makes every AsyncTask run on the calling thread, so a following idle() is
        // enough to deliver its result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        a = Robolectric.buildActivity(PrincipalActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    String write(String name, String text) throws Exception {
        File f = new File(a.pgnDirectory, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    void paste(String text) {
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("pgn", text));
        // Game menu row 3 loads the clipboard text as the current game.
        menu(3, 3);
    }

    String open(String name, String text) throws Exception {
        String path = write(name, text);
        a.openPgnFile(path);
        idle();
        return path;
    }

    void menu(int which, int item) {
        // 0 is the main menu and 2 the file menu; any other value opens the game menu, and the
        // tests pass 3.
        if (which == 0) a.showMenu(R.array.menu_principal, new MenuClickListener(a));
        else if (which == 2) PrincipalActivity.showFileMenu(a);
        else PrincipalActivity.showGameMenu(a);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    Intent started() {
        // Pops the next intent started for a result; it fails with a null pointer if nothing was
        // started.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static <T extends Activity> T screen(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    void back(Activity s, Intent request) {
        shadowOf(a).receiveResult(request, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        idle();
    }

    /** Explorer: taps the entry name, or types it and presses OK ("" = just OK). */
    void explore(Intent req, String name, boolean tap) {
        ExplorerActivity e = screen(ExplorerActivity.class, req);
        if (tap) shadowOf((ListView) e.findViewById(R.id.id_lvExplorer)).performItemClick(e.names.indexOf(name));
        if (!tap && !name.equals("")) e.nameField.setText(name);
        // A tapped folder, named with a trailing "/", still needs OK to be chosen; a typed name
        // always needs OK. "" with no tap accepts the default name the request carried.
        if (!tap || name.endsWith("/")) e.okButton.performClick();
        back(e, req);
    }

    String title() {
        return a.titleText.getText().toString();
    }

    void said(int id) {
        assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
    }

    String clip() {
        return a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    static View find(View root, String s) {
        // A depth-first search that matches a TextView by its text or its hint; the first match
        // wins, and null means none.
        if (root instanceof TextView && (s.equals(((TextView) root).getText().toString()) || s.equals(String.valueOf(((TextView) root).getHint())))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), s);
            if (v != null) return v;
        }
        return null;
    }

    static View dialog() {
        // Takes the newest dialog of any kind, so custom views such as the filter box can be
        // searched.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    void nav(String button) {
        find(a.navigationBar, button).performClick();
        idle();
    }

    @Test
    public void openFileAndReload() throws Exception {
        write("three.pgn", ALL);
        // Unsaved changes make the open command ask first; the positive button lets it go on.
        a.unsavedChanges = true;
        menu(2, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        explore(started(), "three.pgn", true);
        assertEquals(3, a.gameListAdapter.items.size());
        assertEquals(T1, title());
        // The same path is rewritten, and file menu row 2 reloads it: two games, and the first is
        // now G2.
        write("three.pgn", G2 + G3);
        menu(2, 2);
        assertEquals(2, a.gameListAdapter.items.size());
        assertEquals(T2, title());
    }

    @Test
    public void gameList() throws Exception {
        open("three.pgn", ALL);
        menu(3, 1);
        Intent req = started();
        PartidasActivity p = screen(PartidasActivity.class, req);
        assertEquals(3, p.listView.getAdapter().getCount());
        // Row 2 is the third game.
        shadowOf(p.listView).performItemClick(2);
        back(p, req);
        assertEquals(T3, title());
    }

    @Test
    public void nextAndPreviousGame() throws Exception {
        open("three.pgn", ALL);
        nav(">>");
        assertEquals(T2, title());
        nav(">>");
        assertEquals(T3, title());
        nav("<<");
        // Two forward steps and one back leave game 2, so selectedGameNumber counts from 1.
        assertEquals(2, a.selectedGameNumber);
        assertEquals(T2, title());
    }

    @Test
    public void filterAndNoFilter() throws Exception {
        open("three.pgn", ALL);
        menu(3, 8);
        ((EditText) find(dialog(), "White")).setText("carlsen");
        find(dialog(), "OK").performClick();
        idle();
        assertEquals(2, a.gameListAdapter.items.size());
        // List entries start with the game's number in the file and "White - Black", so filtering
        // keeps the original numbers.
        assertTrue(a.gameListAdapter.items.get(1).startsWith("3 Carlsen - Caruana\n"));
        nav(">>");
        // With the filter on, stepping forward shows the no-game-selected toast.
        said(R.string.rec_no_partida_sel);
        menu(3, 8);
        find(dialog(), a.getString(R.string.pgn_quitar_filtro)).performClick();
        idle();
        assertEquals(3, a.gameListAdapter.items.size());
    }

    @Test
    public void saveAppendsToTheOpenFileOrAMonthlyBase() throws Exception {
        String path = open("g3.pgn", G3);
        menu(3, 4);
        press(AlertDialog.BUTTON_POSITIVE);
        said(R.string.rec_fichero_guardado);
        // The positive button appends to the open file, which now splits into two games. Tags are
        // rewritten with CRLF lines and moves in compact "1.d4" form.
        ArrayList<String> games = LoadGameTask.splitGames(read(path));
        assertEquals(2, games.size());
        assertTrue(games.get(1).contains("[White \"Carlsen\"]\r\n[Black \"Caruana\"]"));
        assertTrue(games.get(1).contains("1.d4 d5 2.c4 0-1"));
        menu(3, 4);
        press(AlertDialog.BUTTON_NEUTRAL);
        Intent req = started();
        java.util.Calendar c = java.util.Calendar.getInstance();
        // The neutral button proposes a monthly file named Base plus the two-digit year and month;
        // it is saved with the default name and then confirmed.
        String name = String.format("Base%02d%02d.pgn", c.get(c.YEAR) % 100, c.get(c.MONTH) + 1);
        assertEquals(name, req.getStringExtra("cla_sNomFichero"));
        explore(req, "", false);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(read(a.pgnDirectory + "/" + name).contains("1.d4 d5 2.c4 0-1"));
    }

    @Test
    public void newPgnFile() throws Exception {
        open("g3.pgn", G3);
        write("x.fen", "8/8/8/8/8/8/8/8 w - - 0 1\n");
        menu(2, 1);
        Intent req = started();
        ExplorerActivity e = screen(ExplorerActivity.class, req);
        // Only ".." and PGN files are listed; x.fen is left out.
        assertEquals("[.., g3.pgn]", e.names.toString());
        // A typed name without an extension is saved as nuevo.pgn.
        explore(req, "nuevo", false);
        press(AlertDialog.BUTTON_POSITIVE);
        String text = read(a.pgnDirectory + "/nuevo.pgn");
        assertTrue(text.contains("[White \"Carlsen\"]") && text.contains("1.d4 d5 2.c4 0-1"));
    }

    @Test
    public void aGamePlayedOnTheBoardIsCopiedAndSaved() throws Exception {
        BoardTest.play(a, "e2e4", "e7e5", "g1f3");
        menu(3, 2);
        said(R.string.rec_partida_copiada);
        // A game played on the board is copied with Result "*", a CRLF blank line after the tags,
        // and spaced "1. e4" moves.
        assertTrue(clip().contains("[Result \"*\"]") && clip().contains("\r\n\r\n1. e4 e5 2. Nf3"));
        menu(3, 4);
        explore(started(), "board", false);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(read(a.pgnDirectory + "/board.pgn").contains("1. e4 e5 2. Nf3 *"));
    }

    @Test
    public void roundFilterWithSpacesOrASubRound() throws Exception {
        open("three.pgn", ALL);
        // Both inputs select only the game whose Round is 3.1: " 3" is trimmed, and a whole number
        // also matches a sub-round of it.
        for (String round : new String[] { " 3", "3.1" }) {
            menu(3, 8);
            ((EditText) find(dialog(), "Round")).setText(round);
            find(dialog(), "OK").performClick();
            idle();
            assertEquals(1, a.gameListAdapter.items.size());
            assertTrue(a.gameListAdapter.items.get(0).startsWith("3 Carlsen - Caruana\n"));
        }
    }

    @Test
    public void tagsAreEditedAndCopied() throws Exception {
        open("g3.pgn", G3);
        menu(0, 1);
        Intent req = started();
        EtiquetasActivity e = screen(EtiquetasActivity.class, req);
        // Field 4 is White, as the new title shows.
        e.fields.get(4).setText("Magnus");
        e.okButton.performClick();
        back(e, req);
        assertEquals(" Magnus (0-1) Caruana", title());
        menu(3, 2);
        said(R.string.rec_partida_copiada);
        assertTrue(clip().contains("[White \"Magnus\"]"));
    }

    @Test
    public void pasteShareAndAnalyse() throws Exception {
        open("g3.pgn", G3);
        paste(G2);
        assertEquals(T2, title());
        menu(3, 5);
        // Sharing starts a chooser whose EXTRA_INTENT carries the game as PGN text.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/x-chess-pgn", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("[Black \"Karpov\"]\r\n[Result \"1/2-1/2\"]"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("1.e4 c6 1/2-1/2"));
        menu(3, 6);
        // Game menu row 6 shows a dialog offering the store app.
        assertNotNull(find(dialog(), a.getString(R.string.rec_abre_app_playstore)));
    }

    @Test
    public void favourites() throws Exception {
        // With no favourite saved, row 3 reports that the file was not found.
        menu(2, 3);
        said(R.string.rec_fichero_no_encontrado);
        open("g3.pgn", G3);
        menu(2, 7);
        press(AlertDialog.BUTTON_POSITIVE);
        // Row 7 saves the current game as fav1.pgn in appDirectory, not the PGN folder; row 3 then
        // opens it.
        String fav = a.appDirectory + "/fav1.pgn";
        assertTrue(read(fav).contains("1.d4 d5 2.c4 0-1"));
        menu(2, 3);
        assertEquals(fav, a.currentFilePath);
        assertEquals(T3, title());
    }

    @Test
    public void fenFileSaveAndPick() throws Exception {
        open("g3.pgn", G3);
        a.goToMove(3);
        // Drops the halfmove and move counters, so the compare ignores them.
        String fen = a.currentFen.replaceAll(" \\d+ \\d+$", "");
        menu(2, 9);
        explore(started(), "pos", false);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(read(a.fenDirectory + "/pos.fen").startsWith(fen));
        a.goToMove(0);
        menu(2, 9);
        // At ply 0 the same command offers the pick; the positive button opens the explorer, and
        // row 0 of the list is the first position in pos.fen.
        press(AlertDialog.BUTTON_POSITIVE);
        explore(started(), "pos.fen", true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(a.currentFen.startsWith(fen));
    }

    @Test
    public void workingFolder() {
        File sub = new File(a.pgnDirectory, "club");
        sub.mkdirs();
        menu(2, 8);
        explore(started(), "club/", true);
        assertEquals(sub, a.pgnDirectory);
        // The chosen folder becomes pgnDirectory and is kept in cla_DirTrabajo.
        assertEquals(sub.getPath(), a.preferences.getString("cla_DirTrabajo", ""));
    }

    @Test
    public void sendAndViewIntents() throws Exception {
        // A shared text opens as a single game; a VIEW Uri opens the file with its full game list.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/x-chess-pgn").putExtra(Intent.EXTRA_TEXT, G2);
        a = Robolectric.buildActivity(PrincipalActivity.class, send).setup().get();
        idle();
        assertEquals(T2, title());
        Uri file = Uri.fromFile(new File(write("three.pgn", ALL)));
        a = Robolectric.buildActivity(PrincipalActivity.class, new Intent(Intent.ACTION_VIEW, file)).setup().get();
        idle();
        assertEquals(3, a.gameListAdapter.items.size());
        assertEquals(T1, title());
    }

    @Test
    public void helpAndCopy() {
        menu(0, 12);
        // Main menu row 12 is help, titled with the app name, " v" and the version name. Its
        // neutral button copies the help text.
        assertEquals(a.getString(R.string.app_name) + " v" + a.getString(R.string.version_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(a.getText(R.string.rec_ayuda_texto).toString(), clip());
    }

    @Test
    public void backKeyGoesToTheListThenLeaves() throws Exception {
        open("three.pgn", ALL);
        // Back first asks, then the positive button opens the game list. Cancelling that list
        // finishes the activity.
        a.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        Intent req = started();
        assertEquals(PartidasActivity.class.getName(), req.getComponent().getClassName());
        shadowOf(a).receiveResult(req, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void splitAndFilterRules() throws Exception {
        // The first game has no blank line after its tags, and its comment spans lines with a tag
        // line inside. A "%" escape line follows, then a game with only an Event tag. The file
        // splits into 5 games, and the tag line inside the comment starts none.
        String odd = "[White \"Tal\"]\n[Black \"Botvinnik\"]\n1. e4 {a line\n[Event \"inside\"] comment} e5 1-0\n% escape\n[Event \"Next\"]\n1. d4 *\n";
        String path = open("five.pgn", G1 + G2 + odd + G3);
        assertEquals(5, a.gameListAdapter.items.size());
        assertTrue(a.gameListAdapter.items.get(2).startsWith("3 Tal - Botvinnik\n"));
        // The comment stays whole in the third game's text, so readGame counts from 0.
        assertTrue(a.readGame(path, 2).contains("[Event \"inside\"] comment} e5 1-0"));
        // Each row is ECO, round, result, date and the entry numbers that should remain. "B1"
        // keeps game 2 (B10), so ECO matches a prefix. Round 3 keeps game 5, whose Round is 3.1.
        // "2024.01" keeps games 1 and 5, so the date matches a prefix.
        String[][] cases = { { "B1", "", "", "", "2" }, { "", "3", "", "", "5" }, { "", "", "1/2-1/2", "", "2" }, { "", "", "", "2024.01", "1 5" } };
        for (String[] c : cases) {
            a.filterEco = c[0];
            a.filterRound = c[1];
            // Every field is set on each pass, so one case's filter never carries over into the
            // next.
            a.filterRoundNumber = c[1].equals("") ? 0 : Integer.parseInt(c[1]);
            a.filterResult = c[2];
            a.filterDate = c[3];
            a.filterEnabled = true;
            new LoadGameTask(a).execute();
            idle();
            String n = "";
            for (String entry : a.gameListAdapter.items) n += " " + LoadGameTask.entryNumber(entry);
            assertEquals(c[4], n.trim());
        }
    }

    @Test
    public void guardMessages() throws Exception {
        // With no file or game loaded, file menu row 2, game menu row 1 and game menu row 4 each
        // stop with their own toast.
        int[][] cases = { { 2, 2, R.string.rec_nombre_fichero_vacio }, { 3, 1, R.string.rec_lista_sin_partidas }, { 3, 4, R.string.rec_partida_sin_texto } };
        for (int[] c : cases) {
            menu(c[0], c[1]);
            said(c[2]);
        }
        open("g1.pgn", G1);
        menu(3, 4);
        // G1 has a comment, so both saving and copying it are refused.
        said(R.string.rec_no_guardar_con_coments);
        menu(3, 2);
        said(R.string.rec_no_copiar_con_coments);
        paste(G2 + G3);
        // A paste of two games is refused; so is one the app finds malformed, and the title shows
        // the G1 game is still loaded.
        said(R.string.rec_solo_una_partida);
        paste("1. e4 e5");
        said(R.string.rec_partida_mal_formada);
        assertEquals(T1, title());
    }
}
