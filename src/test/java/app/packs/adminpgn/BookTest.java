/*
 * Tests the opening book in PrincipalActivity: the book label, the arrow coordinates in
 * boardView.openingMoves, choosing a book file, the AperturasActivity favourites screen and engine
 * play that draws on the book. Preferences go into the default SharedPreferences before an
 * activity is built, or a second activity is started to see what the first one saved. Taps here
 * send a full down/up pair, and menus and dialogs are driven by index. The engine works on its own
 * threads, so waitFor mixes real sleeps with looper idling until a condition holds.
 */
package app.packs.adminpgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BookTest {
    /**
     * The label expected at the starting position with the default book: four moves with their
     * weights as percentages.
     */
    static final String START_BOOK = "Book: [e2e4 (62%), d2d4 (29%), c2c4 (6%), g1f3 (3%)]";

    static PrincipalActivity start() {
        PrincipalActivity a = Robolectric.buildActivity(PrincipalActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static String label(PrincipalActivity a) {
        // Idling first lets a label refresh posted to the looper run before the text is read.
        ShadowLooper.idleMainLooper();
        return a.bookTextView.getText().toString();
    }

    static void pref(String key, String value) {
        // commit() writes synchronously, so the value is already there when an activity built next
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** Taps a square of the drawn board (file, rank 0-7 from a1). */
    static void tap(PrincipalActivity a, int file, int rank) {
        ChessBoardView v = a.boardView;
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect r = v.squares[file][rank].bounds;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        // A down and an up 10 ms apart at the current uptime make a complete tap at the square's
        // integer centre.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper (and lets the engine's threads work: a real sleep) until done, 5 s at most. */
    static void waitFor(BooleanSupplier done) {
        // The condition is checked before each round; 100 rounds of a 50 ms sleep plus 50 ms of
        // looper time cap the wait at about 5 s, and a timeout fails nothing by itself, since the
        // caller's assertion decides.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { }
            ShadowLooper.idleMainLooper(50, MILLISECONDS);
        }
    }

    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bookMovesFollowTheShownPosition() {
        PrincipalActivity a = start();
        assertEquals(START_BOOK, label(a));
        // Each book move adds four numbers, fromRank, fromFile, toRank, toFile, counted from 0:
        // e2e4 is 1,4,3,4.
        assertEquals("[1,4,3,4, 1,3,3,3, 1,2,3,2]", a.boardView.openingMoves.toString());
        tap(a, 4, 1);
        tap(a, 4, 3);
        assertTrue(label(a), label(a).startsWith("Book: [e7e5 (38%), c7c5 (24%)"));
        // 1... h5 (h7 to h5) is out of the book, so both the label and the arrows are cleared.
        tap(a, 7, 6);
        tap(a, 7, 4);
        assertEquals("", label(a));
        assertTrue(a.boardView.openingMoves.isEmpty());
        ((ViewGroup) a.navigationBar).getChildAt(0).performClick(); // "|<"
        assertEquals(START_BOOK, label(a));
    }

    @Test
    public void chosenBookIsUsedAndRemembered() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cla_UsarLibroAperturas", true).commit();
        PrincipalActivity a = start();
        File dir = a.getBooksDir();
        dir.mkdirs();
        // Writes one 16-byte record: an 8-byte long, two shorts and an int.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "mine.bin")));
        out.writeLong(0x463b96181691fc9cL); // start position: a2a3, weight 1
        out.writeShort((1 << 9) | (2 << 3));
        out.writeShort(1);
        out.writeInt(0);
        out.close();
        // analyzing is set beforehand so the test can check that choosing a book ends the
        // analysis.
        a.analyzing = true;
        shadowOf(a).clickMenuItem(0);
        choose(9);
        // In the book list, item 1 is mine.bin; item 0 is the default book, which choose(0) brings
        // back further down.
        choose(1);
        assertFalse(a.analyzing);
        assertEquals("Book: [a2a3 (100%)]", label(a));
        // a2a3 becomes rank 1, file 0 to rank 2, file 0.
        assertEquals("[1,0,2,0]", a.boardView.openingMoves.toString());
        assertEquals("mine.bin", PreferenceManager.getDefaultSharedPreferences(a).getString("cla_LibroAperturasElegido", ""));
        PrincipalActivity again = start();
        // A fresh activity reads the saved file name and selects that book again at index 1.
        assertEquals(1, again.selectedBook);
        assertEquals("Book: [a2a3 (100%)]", label(again));
        shadowOf(again).clickMenuItem(0);
        choose(9);
        choose(0);
        assertEquals(START_BOOK, label(again));
    }

    @Test
    public void openingsScreenShowsAPickAndKeepsFavourites() {
        PrincipalActivity a = start();
        shadowOf(a).clickMenuItem(1);
        choose(6);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(AperturasActivity.class.getName(), open.getComponent().getClassName());
        // The screen is built from the captured intent, because Robolectric only records activity
        // starts without launching them.
        AperturasActivity screen = Robolectric.buildActivity(AperturasActivity.class, open).setup().get();
        View row = screen.adapter.getView(1, null, screen.listView);
        // Checking the favourite box on row 1 and then clicking row 3 makes the screen set its
        // result intent.
        row.findViewById(R.id.id_imgChkVarFavoritas).performClick();
        screen.listView.performItemClick(null, 3, 3);
        // Items are "|"-separated, and the first field is the key that is saved as the favourite.
        String favourite = ((String) screen.items.get(1)).split("\\|")[0];
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(favourite, result.getStringExtra("cla_sVarFavoritas"));
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertTrue(a.movesTextView.getText().toString().contains("c4"));
        // fenOfEntry(1) is the position after the first move of the chosen line, with black to
        // move after c4.
        assertTrue(a.fenOfEntry(1).startsWith("rnbqkbnr/pppppppp/8/8/2P5/8/PP1PPPPP/RNBQKBNR b"));
        // the favourite comes back on the next visit, and after a restart
        PrincipalActivity again = start();
        assertEquals(favourite, again.favoriteVariations);
        shadowOf(again).clickMenuItem(1);
        choose(6);
        AperturasActivity next = Robolectric.buildActivity(AperturasActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        // On the next visit, row 1 carries 1 in its second field, which marks the saved favourite.
        assertEquals(favourite + "|1|1. b3", next.items.get(1));
        next.finish();
        assertEquals(favourite, shadowOf(next).getResultIntent().getStringExtra("cla_sVarFavoritas"));
    }

    /** Loads the bundled engine in slot 1 (engine menu 3) and starts a game from the Engine button (Play, OK). */
    static void playEngine(PrincipalActivity a) {
        shadowOf(a).clickMenuItem(3);
        choose(3);
        choose(0);
        choose(1);
        for (int i = 0; i < 2; i++) { // confirmation, then the engine's settings
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper(50, MILLISECONDS);
        }
        // The slot loads asynchronously, so the test waits until some slot is loaded before it
        // asks for a game.
        waitFor(() -> a.firstLoadedSlot() != 0);
        EngineTest.find(a.controlsPanel, android.widget.Button.class, a.getString(R.string.rec_boton_motor)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        EngineTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.Button.class, a.getString(android.R.string.ok)).performClick();
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
    }

    @Test
    public void engineSidePlaysBookMovesThenSearches() {
        pref("cla_ModoLibroAperturas", "2"); // the best book move
        pref("cla_NivelJugadas", "2");
        org.robolectric.android.controller.ActivityController<PrincipalActivity> c = Robolectric.buildActivity(PrincipalActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        PrincipalActivity a = c.get();
        playEngine(a);
        // In mode 2 the engine side plays the book move e4 at once, so no search task is created.
        assertTrue(a.currentFen, a.currentFen.startsWith("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b"));
        assertTrue(a.engineSearchTask == null);
        tap(a, 7, 6); // 1... h5, out of the book: the engine searches and answers
        tap(a, 7, 4);
        // Outside the book a search task is started for the position after h5, with white to move.
        waitFor(() -> a.engineSearchTask != null);
        assertTrue(a.engineSearchTask != null && a.engineThinking);
        assertTrue(a.searchFen.startsWith("rnbqkbnr/ppppppp1/8/7p/4P3/8/PPPP1PPP/RNBQKBNR w"));
        // Four history entries: the start, e4, h5 and the engine's reply.
        waitFor(() -> a.positionHistory.size() == 4);
        assertEquals(4, a.positionHistory.size());
        assertFalse(a.engineThinking); // the engine answered 1... h5 with a move
        // Destroying the controller ends the activity that the engine search ran for.
        c.destroy();
    }

    @Test
    public void bookModeDepthAndSwitchRules() {
        PrincipalActivity a = start();
        // A seeded Random makes the weighted picks repeatable; 60 draws are enough to hit all four
        // moves, including the 3% g1f3.
        a.bookRandom = new java.util.Random(1);
        java.util.HashSet<String> picked = new java.util.HashSet<String>();
        for (int i = 0; i < 60; i++)
            picked.add(a.getBookMove());
        assertEquals(4, picked.size()); // mode 1: every book move, by weight
        pref("cla_ModoLibroAperturas", "2");
        // Mode 2 returns the move with the highest weight in engine form; mode 3 returns an empty
        // string.
        assertEquals("bestmove e2e4", a.getBookMove());
        pref("cla_ModoLibroAperturas", "3");
        assertEquals("", a.getBookMove());
        pref("cla_ModoLibroAperturas", "2");
        pref("cla_ProfArbolLibroAperturas", "1"); // 5 moves
        a.currentFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 6";
        // At fullmove 6 the depth limit applies, so even the starting position gets no book move.
        assertEquals("", a.getBookMove());
        pref("cla_FlechasLibroAperturas", "1"); // no arrows, text stays
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("cla_LibroAperturas", false).commit();
        a.refreshBookDisplay();
        assertEquals("", label(a));
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("cla_LibroAperturas", true).commit();
        a.refreshBookDisplay();
        // With arrows turned off the label comes back, but openingMoves stays empty.
        assertEquals(START_BOOK, label(a));
        assertTrue(a.boardView.openingMoves.isEmpty());
    }
}
