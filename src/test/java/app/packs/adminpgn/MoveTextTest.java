/*
 * Tests how PrincipalActivity shows and edits a game's move text. The cases cover loading a shared
 * PGN, styling, stepping through moves, variations, long-press options, comments and the separate
 * moves screen. Each game is opened through an ACTION_SEND intent. Small helpers then click menu
 * rows, dialog buttons, navigation children, text offsets and board squares. Every helper idles
 * the main looper after acting, so the work the activity posts has finished before the asserts
 * read its fields.
 */
package app.packs.adminpgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MoveTextTest {
    /**
     * The fixture has six main-line half-moves, a comment, a $1 NAG, a nested variation and a ?!
     * suffix. SHOWN is the display form: "1. e4" becomes "1.e4", a black move that follows a
     * comment or variation gets its own "1..." number, and $1 is drawn as "!".
     */
    static final String PGN = "[Event \"T\"]\n[White \"A\"]\n[Black \"B\"]\n[Result \"1-0\"]\n\n"
            + "1. e4 {King's pawn} e5 2. Nf3 $1 (2. f4 exf4 (2... d5) 3. Nf3) 2... Nc6?! 3. Bb5 a6 1-0";
    static final String SHOWN = "1.e4 {King's pawn} 1...e5 2.Nf3! (2.f4 exf4 (2...d5) 3.Nf3) 2...Nc6?! 3.Bb5 a6 1-0";

    /**
     * Rebuilt by every open call; the tests read and set its fields directly.
     */
    PrincipalActivity pa;

    void open(String pgn) {
        // ACTION_SEND with the PGN mime type and EXTRA_TEXT makes the activity load the text as
        // one game with no file behind it.
        Intent in = new Intent(Intent.ACTION_SEND).setType("application/x-chess-pgn").putExtra(Intent.EXTRA_TEXT, pgn);
        pa = Robolectric.buildActivity(PrincipalActivity.class, in).setup().get();
        ShadowLooper.idleMainLooper();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks a row of the newest AlertDialog, then idles so the work its listener posts is done.
     */
    static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    void menu(int item) {
        // Clicks the options item with id 0, which must open a list dialog, because pick then
        // clicks the row at item.
        shadowOf(pa).clickMenuItem(0);
        pick(item);
    }

    String shown() {
        return pa.movesTextView.getText().toString();
    }

    String placement() {
        // The first FEN field is the piece placement, so asserts on it ignore side to move,
        // castling and counters.
        return pa.currentFen.split(" ")[0];
    }

    /** A touch on the first character of word in the moves text, then a tap (or a long press). */
    void touch(String word, boolean longPress) {
        TextView tv = pa.movesTextView;
        idle();
        Layout l = tv.getLayout();
        // The +1 aims one character into the word, clear of the space before it. The first
        // occurrence is used, so a word that also appears earlier in the text hits that earlier
        // spot.
        int off = shown().indexOf(word) + 1;
        int line = l.getLineForOffset(off);
        // Layout positions are relative to the text area, so the total padding is added to reach
        // view coordinates. The y value is the middle of the line.
        float x = l.getPrimaryHorizontal(off) + tv.getTotalPaddingLeft();
        float y = (l.getLineTop(line) + l.getLineBottom(line)) / 2f + tv.getTotalPaddingTop();
        // The DOWN gives the view a touch position. The CANCEL closes the gesture so the events
        // fire no click themselves, which leaves performClick or performLongClick as the only
        // action.
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
        if (longPress) tv.performLongClick();
        else tv.performClick();
        idle();
    }

    void nav(int index) {
        ((android.view.ViewGroup) pa.navigationBar).getChildAt(index).performClick();
        idle();
    }

    void ok() {
        button(DialogInterface.BUTTON_POSITIVE);
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * Placement after 1.e4 e5 2.Nf3, used to prove the main-line entry at ply 3 is unchanged.
     */
    static final String AFTER_NF3 = "rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R";

    @Test
    public void loadsASharedGameWithCommentsVariationsAndNags() {
        open(PGN);
        assertEquals(SHOWN, shown());
        // Holds the start position plus one entry per main-line half-move: six moves give 7
        // entries. Variation moves are not counted.
        assertEquals(7, pa.positionHistory.size());
        assertEquals("r1bqkbnr/1ppp1ppp/p1n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R", pa.fenOfEntry(6).split(" ")[0]);
        assertEquals(0, pa.shownPly);
    }

    @Test
    public void showsTheSettingsColoursAndSizeAndBoxesTheCurrentMove() {
        // The preferences are committed before open so the activity reads them when it builds the
        // text. Offset 0 is the "1" of "1.e4", which carries the number colour. Offset 6 is the
        // "K" inside the comment, which carries the comment colour. Size "6" must give 20sp.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("cla_ColorTemas", "0").putString("cla_ColorNumerosJugadasPers", "0xFF123456")
                .putString("cla_ColorJugadasComentariosPers", "0xFF654321").putString("cla_TamannoJugadas", "6").commit();
        open(PGN);
        Spanned sp = (Spanned) pa.movesTextView.getText();
        assertEquals(0xFF123456, sp.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0xFF654321, sp.getSpans(6, 7, ForegroundColorSpan.class)[0].getForegroundColor());
        // getTextSize is in pixels, that is, sp times scaledDensity.
        assertEquals(20f * pa.getResources().getDisplayMetrics().scaledDensity, pa.movesTextView.getTextSize(), 0.01);
        // Two forward steps reach ply 2, which is 1...e5.
        nav(2);
        nav(2);
        // sp was captured before stepping, so this passes only if the box span is set on the text
        // object already shown.
        HighlightSpan[] box = sp.getSpans(0, sp.length(), HighlightSpan.class);
        assertEquals("1...e5", shown().substring(sp.getSpanStart(box[0]), sp.getSpanEnd(box[0])));
    }

    @Test
    public void scrollsALongGameToTheCurrentMove() {
        StringBuilder g = new StringBuilder();
        // 30 repeats of four knight moves give 120 half-moves with no move numbers or tags.
        for (int k = 0; k < 30; k++) g.append(" Nf3 Nf6 Ng1 Ng8");
        open(g.toString());
        // Menu row 5 opens a list of plies; row 120 jumps to the last one.
        menu(6);
        pick(5);
        pick(120);
        // A full second of looper time lets the posted scroll run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(120, pa.shownPly);
        // computeScroll applies any pending smooth scroll, so a scrollY above 0 shows the view
        // moved down toward the last move.
        pa.notationScroll.computeScroll();
        assertTrue(pa.notationScroll.getScrollY() > 0);
    }

    @Test
    public void stepsWithTheButtonsTheTextAndTheMoveList() {
        open(PGN);
        nav(2);
        nav(2);
        // The third step leaves ply 2, where both 2.Nf3 and 2.f4 follow. That raises a choice
        // dialog whose row 0 is the main line, which ends at ply 3 on AFTER_NF3.
        nav(2);
        pick(0);
        assertEquals(3, pa.shownPly);
        assertEquals(AFTER_NF3, placement());
        nav(1);
        assertEquals(2, pa.shownPly);
        // A tap on a move jumps straight to it: Nc6 is ply 4.
        touch("Nc6", false);
        assertEquals(4, pa.shownPly);
        menu(6);
        pick(0);
        ListView list = (ListView) shadowOf(dialog()).getView();
        // The list position equals the ply, so position 5 is 3.Bb5.
        list.performItemClick(list, 5, 5);
        idle();
        assertEquals(5, pa.shownPly);
        assertEquals("r1bqkbnr/pppp1ppp/2n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R", placement());
        // After menu row 4 of option 5, a touch a quarter of the way across the board steps one
        // ply back, from 5 to 4.
        menu(5);
        pick(4);
        android.view.View b = pa.boardView;
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, b.getWidth() / 4f, b.getHeight() / 2f, 0));
        idle();
        assertEquals(4, pa.shownPly);
        nav(0);
        assertEquals(0, pa.shownPly);
    }

    @Test
    public void aVariationIsShownAndLeftWithoutTouchingTheMainLine() {
        open(PGN);
        // Showing a variation move sets the board but leaves shownPly and the main history alone.
        touch("exf4", false);
        assertEquals("rnbqkbnr/pppp1ppp/8/8/4Pp2/8/PPPP2PP/RNBQKBNR", placement());
        nav(2);
        assertEquals("rnbqkbnr/pppp1ppp/8/8/4Pp2/5N2/PPPP2PP/RNBQKB1R", placement());
        // Stepping past the end of the variation raises a dialog. OK returns to ply 2, where the
        // variation branched, with history and text unchanged.
        nav(2);
        ok();
        assertEquals(2, pa.shownPly);
        assertEquals(7, pa.positionHistory.size());
        assertEquals(AFTER_NF3, pa.fenOfEntry(3).split(" ")[0]);
        assertEquals(SHOWN, shown());
    }

    void boardTap(int file, int rank) {
        android.view.View b = pa.boardView;
        // Draws the board offscreen first so each BoardSquare's bounds are set before the search;
        // nulls in the grid are skipped.
        b.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(b.getWidth(), b.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        for (BoardSquare[] row : pa.boardView.squares)
            for (BoardSquare q : row)
                if (q != null && q.file == file && q.rank == rank)
                    pa.boardView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, q.bounds.centerX(), q.bounds.centerY(), 0));
        idle();
    }

    @Test
    public void aMovePlayedOnTheBoardBecomesAVariation() {
        open(PGN);
        touch("e5", false);
        // From ply 2, playing 2.Bc4 Nf6 off the main line adds a new variation listed before the
        // older 2.f4 one. The main line stays as it was.
        boardTap(5, 0);
        boardTap(2, 3);
        boardTap(6, 7);
        boardTap(5, 5);
        assertEquals("1.e4 {King's pawn} 1...e5 2.Nf3! (2.Bc4 Nf6) (2.f4 exf4 (2...d5) 3.Nf3) 2...Nc6?! 3.Bb5 a6 1-0", shown());
        assertEquals("rnbqkb1r/pppp1ppp/5n2/4p3/2B1P3/8/PPPP1PPP/RNBQK1NR", placement());
        assertEquals(7, pa.positionHistory.size());
        assertEquals(AFTER_NF3, pa.fenOfEntry(3).split(" ")[0]);
        nav(0);
        ((android.view.ViewGroup) pa.navigationBar).getChildAt(1).performLongClick();
        idle();
        boardTap(4, 1);
        boardTap(4, 3);
        assertEquals("1. e4", pa.movesText);
    }

    @Test
    public void annotatesAMoveUntilTheFreeUsesAreSpent() {
        open(PGN);
        // Set after open and before any long press, so the later long presses open the options
        // list directly.
        PreferenceManager.getDefaultSharedPreferences(pa).edit().putBoolean("cla_MostrarAvisoClickLargo", false).commit();
        menu(11);
        // The neutral button of menu row 11 opens a list of long-press modes. In row 2 a long
        // press opens nothing new, as assertSame shows.
        button(DialogInterface.BUTTON_NEUTRAL);
        pick(2);
        AlertDialog modes = dialog();
        touch("Nc6", true);
        assertSame(modes, dialog());
        menu(11);
        button(DialogInterface.BUTTON_NEUTRAL);
        pick(0);
        touch("Bb5", true);
        // Option row 3 opens a box with a NAG Spinner at child 0 and a text field at child 2.
        pick(3);
        android.widget.LinearLayout box = (android.widget.LinearLayout) shadowOf(dialog()).getView();
        ((android.widget.Spinner) box.getChildAt(0)).setSelection(1);
        ((TextView) box.getChildAt(2)).setText("solid");
        ok();
        // Spinner index 1 puts "!" on 3.Bb5, and the typed text becomes a comment placed ahead of
        // that move, after 2...Nc6?!.
        assertTrue(shown().endsWith("2...Nc6?! {solid} 3.Bb5! a6 1-0"));
        assertEquals(1, pa.freeUses);
        // freeUses counts spent annotations; at 3 the next one is refused with the toast below
        // instead of the box.
        pa.freeUses = 3;
        touch("a6", true);
        pick(3);
        assertEquals("Option not available in the free version  test", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveOptionsCutAndPromoteLines() {
        open(PGN);
        // Value "1" switches the long-press list to the move-editing options used below.
        PreferenceManager.getDefaultSharedPreferences(pa).edit().putString("cla_LongClickJugadas", "1").commit();
        touch("f4", true);
        // Row 2 promotes the variation: 2.f4 and its moves take the main line, the old line
        // becomes a variation, and history entry 3 now follows f4.
        pick(2);
        assertEquals("1.e4 {King's pawn} 1...e5 2.f4 (2.Nf3! Nc6?! 3.Bb5 a6) 2...exf4 (2...d5) 3.Nf3 1-0", shown());
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4PP2/8/PPPP2PP/RNBQKBNR", pa.fenOfEntry(3).split(" ")[0]);
        touch("Bb5", true);
        // Row 0, once confirmed, cuts the moves after the touched one; only a6 goes.
        pick(0);
        ok();
        assertEquals("1.e4 {King's pawn} 1...e5 2.f4 (2.Nf3! Nc6?! 3.Bb5) 2...exf4 (2...d5) 3.Nf3 1-0", shown());
        touch("Nf3", true);
        // The first "Nf3" is 2.Nf3! inside the variation; row 1 deletes that whole variation.
        pick(1);
        ok();
        assertEquals("1.e4 {King's pawn} 1...e5 2.f4 exf4 (2...d5) 3.Nf3 1-0", shown());
    }

    @Test
    public void removesACommentAfterALongPress() {
        open(PGN);
        touch("King", true);
        ok();
        // With the comment gone, e5 loses its "1..." because it now follows a white move directly.
        assertEquals("1.e4 e5 2.Nf3! (2.f4 exf4 (2...d5) 3.Nf3) 2...Nc6?! 3.Bb5 a6 1-0", shown());
        assertTrue(pa.unsavedChanges);
    }

    @Test
    public void commentsCanBeHiddenAndShown() {
        open(PGN);
        menu(11);
        // Row 1 also hides NAGs and variations, leaving the bare main line; row 0 restores the
        // full text.
        pick(1);
        assertEquals("1.e4 e5 2.Nf3 Nc6 3.Bb5 a6 1-0", shown());
        menu(11);
        pick(0);
        assertEquals(SHOWN, shown());
    }

    @Test
    public void theMovesScreenReturnsThePickedMove() {
        open(PGN);
        menu(6);
        pick(1);
        Intent sent = shadowOf(pa).getNextStartedActivityForResult().intent;
        // The moves screen gets the raw movesText and ply 6, the last main-line ply.
        assertEquals(pa.movesText, sent.getStringExtra("cla_JugadasTV"));
        assertEquals(6, sent.getIntExtra("cla_iUltJug", 0));
        JugadasActivity j = Robolectric.buildActivity(JugadasActivity.class, sent).setup().get();
        tap(j, "Bb5");
        j.finish();
        // The result of the screen built by hand is handed back as if it had returned, so a tap on
        // Bb5 selects ply 5.
        shadowOf(pa).receiveResult(sent, shadowOf(j).getResultCode(), shadowOf(j).getResultIntent());
        idle();
        assertEquals(5, pa.shownPly);
        // words that are no move numbers select nothing
        j = Robolectric.buildActivity(JugadasActivity.class, new Intent().putExtra("cla_JugadasTV", "1.e4 d5 2.e5 f5 3.exf6 e.p. so... 3...Nxf6")).setup().get();
        // Words that are not moves after a number leave selectedPly at -1.
        for (String word : new String[] { "e.p.", "so..." }) {
            tap(j, word);
            assertEquals(-1, j.selectedPly);
        }
    }

    static void tap(JugadasActivity j, String word) {
        TextView tv = j.movesView;
        Layout l = tv.getLayout();
        int off = j.movesText.indexOf(word) + 1, line = l.getLineForOffset(off);
        // Only an ACTION_UP is sent, at layout coordinates with no padding added; the selectedPly
        // asserts show that event alone selects.
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, l.getPrimaryHorizontal(off),
                (l.getLineTop(line) + l.getLineBottom(line)) / 2f, 0));
    }

    @Test
    public void actionMenuAutoAdvancesAndRemovesComments() {
        open(PGN);
        menu(6);
        // Row 2 starts timed auto-advance. Seven seconds of looper time let it end, and from ply 0
        // it stops at ply 2.
        pick(2);
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, pa.shownPly);
        menu(6);
        pick(2);
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, pa.shownPly);
        menu(6);
        pick(2);
        // Auto-advance is restarted and stopped with the panel's stop button; the ply still stays
        // at 2.
        EngineTest.find(pa.controlsPanel, android.widget.Button.class, pa.getString(R.string.rec_boton_parar)).performClick();
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, pa.shownPly);
        menu(6);
        pick(4);
        // Row 4 removes comments only; NAGs and variations stay.
        assertEquals("1.e4 e5 2.Nf3! (2.f4 exf4 (2...d5) 3.Nf3) 2...Nc6?! 3.Bb5 a6 1-0", shown());
    }

    @Test
    public void aPromotionInASharedGameTakesTheChosenPiece() {
        // The FEN tag sets a custom start, so ply counting begins from that position.
        open("[FEN \"1k6/4P3/8/8/8/8/8/4K3 w - - 0 1\"]\n\n1. Kf2 Ka7 *");
        nav(2);
        nav(2);
        BoardTest.play(pa, "e7e8");
        // A pawn reaching the last rank opens a piece list; row 3 gives the knight, shown as "=N".
        pick(3);
        assertEquals("1.Kf2 Ka7 2.e8=N *", shown());
        assertEquals("4N3/k7/8/8/8/8/5K2/8", placement());
    }

    @Test
    public void aMateInASharedGameEndsIt() {
        open("1. f3 e5 2. g4 *");
        nav(2);
        nav(2);
        nav(2);
        BoardTest.play(pa, "d8h4");
        assertEquals("1.f3 e5 2.g4 Qh4# *", shown());
        // After mate the game is over, so this menu choice only shows the game-over toast.
        BoardTest.menu(pa, 3, 6);
        assertEquals(pa.getString(R.string.rec_partida_terminada), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parsesNagFormsNestedVariationsAndABlackStart() {
        open("1. e4!! e5?? 2. Nf3 $14 Nc6 +/- 3. Bb5!? (3. Bc4 $2 (3. d4)) a6 $19 *");
        // !!, ??, !?, $2 and $19 keep or gain their symbol form. $14 and +/- are shown as the
        // U+2A72 and U+00B1 symbols.
        assertEquals("1.e4!! e5?? 2.Nf3\u2a72 Nc6\u00b1 3.Bb5!? (3.Bc4? (3.d4)) 3...a6-+ *", shown());
        // movesText stores every NAG in $n form, whichever form was read.
        assertEquals("1.e4 $3 e5 $4 2.Nf3 $14 Nc6 $16 3.Bb5 $5 (3.Bc4 $2 (3.d4)) 3...a6 $19 *", pa.movesText);
        touch("d4", false);
        assertEquals("r1bqkbnr/pppp1ppp/2n5/4p3/3PP3/5N2/PPP2PPP/RNBQKB1R", placement());
        // A move inside a doubly nested variation sets the board without adding to the history.
        assertEquals(7, pa.positionHistory.size());
        open("[FEN \"r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 3 12\"]\n[SetUp \"1\"]\n\n"
                + "12... Nf6 13. Bb5 (13. Nc3 Bb4) 13... a6 *");
        // A black start keeps the FEN's move number 12 and opens with "12...".
        assertEquals("12...Nf6 13.Bb5 (13.Nc3 Bb4) 13...a6 *", shown());
        touch("a6", false);
        // a6 is the fourth half-move from the FEN, so shownPly is 4.
        assertEquals(4, pa.shownPly);
        assertEquals("r1bqkb1r/1ppp1ppp/p1n2n2/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R", placement());
        touch("Bb4", false);
        assertEquals("r1bqk2r/pppp1ppp/2n2n2/4p3/1b2P3/2N2N2/PPPP1PPP/R1BQKB1R", placement());
    }

    @Test
    public void removesACommentInsideANestedVariation() {
        open("1. e4 (1. d4 {queen} d5 (1... Nf6 {indian})) e5 {end} *");
        touch("indian", true);
        ok();
        assertEquals("1.e4 (1.d4 {queen} 1...d5 (1...Nf6)) 1...e5 {end} *", shown());
        // undoMoves keeps the stored text as it was before the deletion, nested comment included.
        assertEquals("1.e4 (1.d4 {queen} 1...d5 (1...Nf6 {indian})) 1...e5 {end} *", pa.undoMoves);
    }
}
