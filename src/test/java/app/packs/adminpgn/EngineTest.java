/*
 * Tests for the engine menus and the UCI engine link. Each test starts the main activity, loads
 * engines through the same list dialogs a user taps, and polls for engine output while running the
 * main looper. Output reaches the activity through onLine and UciEngine's reader thread. The tests
 * check slot labels, stored engine settings, analysis lines, the evaluation bar and played moves;
 * some install or copy the host file /usr/games/stockfish.
 */
package app.packs.adminpgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    PrincipalActivity a;

    @Before
    public void start() {
        a = Robolectric.buildActivity(PrincipalActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowLooper.idleMainLooper();
        // Both levels are stored as "2" before any engine loads, so every test starts from the
        // same settings.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("cla_NivelJugadas", "2")
                .putString("cla_NivelEvaluarPosicion", "2").commit();
    }

    @After
    public void quitEngines() {
        // Releases whatever engines the test loaded so none run on into the next test.
        a.releaseEngines();
    }

    /**
     * Polls for up to 6 seconds. Each round sleeps 20 ms of real time, then runs 50 ms of
     * main-looper work so results posted from other threads arrive. Returns false on timeout, so
     * callers wrap it in assertTrue.
     */
    static boolean waitFor(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 6000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return true;
    }

    static AlertDialog last() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pick(int item) {
        // Clicks a row of the latest alert dialog, then runs 50 ms of main-looper work so any
        // following dialog is shown.
        last().getListView().performItemClick(null, item, item);
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static void press(int button) {
        last().getButton(button).performClick();
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    void engineMenu(int item) {
        // Engine menu items used here: 0 and 1 links, 2 install, 3 load, 4 settings, 5 uninstall,
        // 6 match, 7 evaluation bar, 8 analysis, 9 clear.
        PrincipalActivity.showEngineMenu(a);
        pick(item);
    }

    /** Engine menu 3, slot, engine entry; a first load passes the confirmation and the settings dialog. */
    void load(int slot, String name) {
        engineMenu(3);
        // Slots count from 1 but rows from 0; the engine row is found by name in engineOptionList.
        pick(slot - 1);
        pick(a.engineOptionList().indexOf(name));
        // A null list view means the latest dialog is not a list, which here marks a first load.
        if (last().getListView() == null) {
            press(DialogInterface.BUTTON_POSITIVE);
            press(DialogInterface.BUTTON_POSITIVE);
        }
    }

    static String texts(View v) {
        // A TextView, Button included, yields its text plus a newline and its children are
        // skipped; groups join their children in order.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static <T extends View> T find(View v, Class<T> c, String text) {
        // Returns the first match in pre-order, or null; when text is given the match must be a
        // TextView with exactly that text.
        if (c.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c, text);
            if (t != null) return t;
        }
        return null;
    }

    File userFile(String name) throws Exception {
        File f = new File(String.valueOf(a.externalEngineDir), name);
        // A plain text file that cannot run, given the same settings string the load test expects,
        // so it is listed as an installed engine.
        new FileWriter(f).append("not an engine").close();
        a.engineSettingsEditor.putString(name, "16|1").commit();
        return f;
    }

    @Test
    public void storeAndPackLinks() {
        engineMenu(0);
        assertTrue(texts(last().getWindow().getDecorView()).contains("StockFish Chess Engine"));
        engineMenu(1);
        String shown = texts(last().getWindow().getDecorView());
        // Each pack link shows exactly when its ABI is reported as supported.
        assertEquals(PrincipalActivity.isAbiSupported("armeabi-v7a"), shown.contains("Other (Stockfish) Engines"));
        assertEquals(PrincipalActivity.isAbiSupported("arm64-v8a"), shown.contains("Other (Stockfish) 64 Engines"));
    }

    @Test
    public void installEngineFileJoinsTheUserEngines() throws Exception {
        engineMenu(2);
        Intent explorer = shadowOf(a).getNextStartedActivity();
        assertEquals(ExplorerActivity.class.getName(), explorer.getComponent().getClassName());
        // Feeds back a folder and file name for request 1100; the install completes later, so the
        // test polls until the copy is executable.
        a.onActivityResult(1100, Activity.RESULT_OK, new Intent().putExtra("cla_sPath", "/usr/games").putExtra("cla_sNomFichero", "stockfish"));
        assertTrue(waitFor(() -> new File(String.valueOf(a.externalEngineDir), "stockfish").canExecute()));
        engineMenu(3);
        pick(0);
        assertTrue(texts(last().getListView()).contains("stockfish"));
    }

    @Test
    public void engineFileWithASpaceInstallsAndLoads() throws Exception {
        File src = new File(a.getCacheDir(), "stock fish");
        // A name containing a space checks that install and load keep the name whole.
        java.nio.file.Files.copy(new File("/usr/games/stockfish").toPath(), src.toPath());
        a.onActivityResult(1100, Activity.RESULT_OK, new Intent().putExtra("cla_sPath", src.getParent()).putExtra("cla_sNomFichero", src.getName()));
        assertTrue(waitFor(() -> new File(String.valueOf(a.externalEngineDir), "stock fish").canExecute()));
        load(1, "stock fish");
        assertEquals("1: stock fish", a.firstEngineText.getText().toString());
    }

    @Test
    public void firstLoadIntoSlot2Activates() {
        load(2, "Stockfish");
        assertTrue(a.secondEngineActive);
        assertEquals("2: Stockfish", a.secondEngineText.getText().toString());
    }

    @Test
    public void loadAndUnloadSlot1() {
        load(1, "Stockfish");
        assertTrue(a.firstEngineActive);
        // Settings are stored under the engine name, and the chosen engine under cla_MotorElegido.
        assertEquals("16|1", a.engineSettings.getString("Stockfish", ""));
        assertEquals("1: Stockfish", a.firstEngineText.getText().toString());
        assertEquals("Stockfish", PreferenceManager.getDefaultSharedPreferences(a).getString("cla_MotorElegido", ""));
        load(1, "sin usar");
        assertFalse(a.firstEngineActive);
        assertEquals(a.getString(R.string.rec_motor_no_activo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void engineSettingsFreeVersionKeepsTheValues() {
        engineMenu(4);
        pick(a.knownEngines.indexOf("Stockfish"));
        press(DialogInterface.BUTTON_POSITIVE);
        Spinner hash = find(last().getWindow().getDecorView(), Spinner.class, null);
        // In the free version hash row 3 snaps back to row 0 with a toast, and saving leaves the
        // stored settings unchanged.
        hash.setSelection(3);
        ShadowLooper.idleMainLooper();
        assertEquals(0, hash.getSelectedItemPosition());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(a.getString(R.string.rec_solo_primer_motor)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("16|1", a.engineSettings.getString("Stockfish", ""));
    }

    @Test
    public void uninstallFromTheMenu() throws Exception {
        File f = userFile("junk");
        // the only engine of the primary list file
        userFile("oexfile");
        // The primary list file holds name|file lines, and rescanning makes Oex Engine an
        // installed engine.
        new FileWriter(a.primaryEngineListFile).append("Oex Engine|oexfile\r\n").close();
        a.scanEngines();
        for (String name : new String[] { "junk", "Oex Engine" }) {
            engineMenu(5);
            pick(a.installedEngines.indexOf(name));
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(-1, a.installedEngines.indexOf(name));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.rec_modulo_desinstalado)));
        }
        assertFalse(f.exists());
        assertEquals("", a.fileHelper.readTextFile(a.primaryEngineListFile));
    }

    @Test
    public void aScoreLineIsReportedOnce() throws Exception {
        java.util.List<String> got = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
        // A synchronized list, because the callback runs on the output reader thread.
        UciEngine e = new UciEngine(got::add);
        java.io.PipedWriter w = new java.io.PipedWriter();
        // A pipe stands in for the engine's output, so the test writes UCI lines itself.
        e.reader = new java.io.BufferedReader(new java.io.PipedReader(w));
        e.searching = true;
        e.startOutputReader();
        w.write("info depth 1 score cp 20 pv e2e4\n");
        w.flush();
        // The pause lets the reader take the info line before bestmove; each line must be reported
        // exactly once, in order.
        Thread.sleep(200);
        w.write("bestmove e2e4\n");
        w.flush();
        e.outputThread.join(2000);
        assertEquals(java.util.Arrays.asList("info depth 1 score cp 20 pv e2e4", "bestmove e2e4"), got);
    }

    @Test
    public void analysisRestartsAfterAMoveAndShowsMoreLines() throws Exception {
        load(1, "Stockfish");
        engineMenu(8);
        assertTrue(waitFor(() -> a.engineLineView.getText().length() > 0 && a.boardView.analysisMoves.size() > 0));
        assertTrue(a.playEngineMove("e2e4"));
        String fen = a.currentFen;
        // After the move the search restarts on the new position and yields lines.
        assertTrue(waitFor(() -> fen.equals(a.searchFen) && a.analysisLines.size() > 0));
        // The + button raises the line count, so two lines are shown.
        find(a.engineBar, Button.class, "+").performClick();
        assertTrue(waitFor(() -> a.engineLineView.getText().toString().split("\n").length == 2));
        engineMenu(8);
        assertFalse(a.analyzing);
    }

    @Test
    public void evalBarThenClearAnalysis() throws Exception {
        load(1, "Stockfish");
        // Menu 7 shows the bar and starts analysis, and a second click stops it and hides the bar;
        // menu 9 then clears both texts and the lines.
        engineMenu(7);
        assertEquals(View.VISIBLE, a.evalBar.getVisibility());
        assertTrue(waitFor(() -> a.evalLabel.getText().length() > 0 && a.engineLineView.getText().length() > 0));
        engineMenu(7);
        assertFalse(a.analyzing);
        assertEquals(View.GONE, a.evalBar.getVisibility());
        engineMenu(9);
        assertEquals("", a.evalLabel.getText().toString() + a.engineLineView.getText());
        assertTrue(a.analysisLines.isEmpty());
    }

    @Test
    public void playAgainstTheEngineFromTheEngineButton() throws Exception {
        load(1, "Stockfish");
        find(a.controlsPanel, Button.class, a.getString(R.string.rec_boton_motor)).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Dialog game = ShadowDialog.getLatestDialog();
        // OK on the game dialog starts a game where the engine plays White and moves first.
        find(game.getWindow().getDecorView(), Button.class, a.getString(android.R.string.ok)).performClick();
        assertTrue(waitFor(() -> !a.isWhiteToMove()));
        assertTrue(a.playingEngine && a.engineForWhite);
        // FEN field 1 is rank 7 and index 4 its e-file square: e7e5 while that pawn is home, else
        // d7d5.
        String[] f = a.currentFen.split("/");
        assertTrue(a.playEngineMove(f[1].charAt(4) == 'p' ? "e7e5" : "d7d5"));
        // Four positions means the start, the engine's move, Black's reply and the engine's
        // answer.
        assertTrue(waitFor(() -> !a.isWhiteToMove() && a.positionHistory.size() == 4));
    }

    @Test
    public void engineMatchPlaysOnUntilStopped() throws Exception {
        load(1, "Stockfish");
        engineMenu(6);
        assertTrue(waitFor(() -> a.positionHistory.size() >= 5));
        new ClearStateClickListener(a).onClick(null);
        assertFalse(a.engineMatchRunning);
    }

    @Test
    public void evaluateTheGameByPly() throws Exception {
        load(1, "Stockfish");
        a.playEngineMove("e2e4");
        a.playEngineMove("e7e5");
        find(a.controlsPanel, Button.class, a.getString(R.string.rec_boton_motor)).performClick();
        // The neutral button evaluates the game ply by ply; when it ends there is one annotation
        // per position, the start and two moves.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(waitFor(() -> !a.autoAnalysis));
        assertEquals(3, a.annotations.size());
        assertTrue(a.evaluationText.getText().toString().startsWith("0 "));
        assertTrue(a.evaluationText.getText().toString().contains("1... "));
    }

    @Test
    public void autoPlayStepsThroughTheGame() {
        a.loadGame("1.e4 e5 2.Nf3 *", true, false);
        a.goToMove(0);
        new MenuClickListener(a).onClick(null, 7);
        // Twice the autoplay delay plus one second allows exactly two steps, so the shown ply goes
        // from 0 to 2.
        ShadowLooper.idleMainLooper(a.autoPlaySeconds * 2L + 1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, a.shownPly);
        new MenuClickListener(a).onClick(null, 7);
        assertFalse(a.autoPlayOn);
    }

    @Test
    public void refusalsWithoutOrWithALoadedEngine() throws Exception {
        engineMenu(8);
        assertEquals(a.getString(R.string.rec_motor_no_activo), ShadowToast.getTextOfLatestToast());
        engineMenu(6);
        assertFalse(a.engineMatchRunning);
        // an engine file that does not run is offered for uninstall (ConfirmRemoveEngineListener)
        File junk = userFile("junk");
        // A file that will not run leaves the slot inactive and is offered for uninstall; the
        // removal lands later, hence the wait.
        engineMenu(3);
        pick(0);
        pick(a.engineOptionList().indexOf("junk"));
        assertFalse(a.firstEngineActive);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> !junk.exists()));
        // a loaded engine cannot be uninstalled
        a.onActivityResult(1100, Activity.RESULT_OK, new Intent().putExtra("cla_sPath", "/usr/games").putExtra("cla_sNomFichero", "stockfish"));
        a.engineSettingsEditor.putString("stockfish", "16|1").commit();
        load(1, "stockfish");
        engineMenu(5);
        pick(a.installedEngines.indexOf("stockfish"));
        assertEquals(a.getString(R.string.rec_desactivar_motor), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoLinesAreParsedFromWhitesSide() {
        // Black to move, so scores are turned to White's view: cp 35 becomes -0.35 and mate 3
        // becomes #-3, followed by the depth and the moves.
        a.searchFen = "8/8/8/8/8/8/8/k6K b - - 0 1";
        a.searchPurpose = PrincipalActivity.SEARCH_ANALYSIS;
        a.engineLineCount = 2;
        a.onLine("info depth 7 multipv 1 score cp 35 nodes 100 pv a1b2 h1g2");
        a.onLine("info depth 7 multipv 1 score cp 35 nodes 100 pv a1b2 h1g2");
        a.onLine("info depth 7 multipv 2 score mate 3 pv a1a2");
        a.onLine("info string NNUE evaluation");
        assertEquals("-0.35 (7) a1b2 h1g2", a.analysisLines.get(0));
        assertEquals("#-3 (7) a1a2", a.analysisLines.get(1));
        // Arrows are file,rank pairs from 0, so a1b2 gives 0,0,1,1.
        assertEquals("0,0,1,1", a.analysisArrows.get(0));
        a.onLine("bestmove a1b2 ponder h1g2");
        // The best move is kept without its ponder move.
        assertEquals("a1b2", a.pendingBestMove);
    }
}
