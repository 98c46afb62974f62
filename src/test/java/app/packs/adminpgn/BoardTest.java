/*
 * Drives PrincipalActivity under Robolectric the way a user would and checks the resulting FEN,
 * board rows, move text and position history. A user action is simulated by drawing the board so
 * square bounds exist, then dispatching touches, menu picks or dialog clicks. Every helper idles
 * the main looper after acting, so posted toasts, dialogs and redraws are in place before the next
 * assertion. The tests after the rules marker skip the UI: they call the static rule methods
 * (legalMove, moveToSan, fenAfterMove, kingInCheck) on FEN strings, with coordinate moves such as
 * "e2e4" turned into row and column indices.
 */
package app.packs.adminpgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    static final String START = PrincipalActivity.BOARD_START_FEN;

    static PrincipalActivity start() {
        // setup() runs the create, start and resume steps, and the idle afterwards lets work
        // posted during startup finish before any test touches the board.
        PrincipalActivity a = Robolectric.buildActivity(PrincipalActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Draws the board (square geometry) and touches the centre of a square such as "e2". */
    static void tap(PrincipalActivity a, String sq) {
        ChessBoardView v = a.boardView;
        // The draw must come first, because the square geometry is set while drawing; bounds read
        // before it would not match the view's size.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        // squares is indexed [file][rank], both counted from a1 starting at 0, so "e2" gives
        // 'e'-'a' = 4 and '2'-'1' = 1, which is squares[4][1].
        Rect r = v.squares[sq.charAt(0) - 'a'][sq.charAt(1) - '1'].bounds;
        // Only a down event is sent, and the tests rely on it alone to select a piece or to play
        // to a target.
        touch(v, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
    }

    static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the looper idles after dispatch so that
        // whatever the touch posted is visible to the caller.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static void play(PrincipalActivity a, String... moves) {
        // Each move is source then target, so "e2e4" taps e2 and then e4; a promotion still needs
        // a separate click in its dialog.
        for (String m : moves) { tap(a, m.substring(0, 2)); tap(a, m.substring(2, 4)); }
    }

    /** Options menu item, then the item of the list dialog it opens (and of the next ones). */
    static void menu(PrincipalActivity a, int item, int... then) {
        // Each index in then clicks an item of the newest list dialog, in order: menu(a, 0, 0, 2)
        // picks item 0 of the first list, then item 2 of the list that click opened.
        a.onOptionsItemSelected(new RoboMenuItem(item));
        for (int k : then) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(k);
            ShadowLooper.idleMainLooper();
        }
    }

    static void button(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE,
        // applied to the newest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Touches character k of the board editor's palette text. */
    static void palette(PrincipalActivity a, int k) {
        Layout l = a.annotationTextView.getLayout();
        int line = l.getLineForOffset(k);
        // x is the left edge of character k plus one pixel, so the touch falls inside that
        // character rather than on its boundary with the one before; y is the middle of its line.
        touch(a.annotationTextView, MotionEvent.ACTION_DOWN, l.getPrimaryHorizontal(k) + 1, (l.getLineTop(line) + l.getLineBottom(line)) / 2f);
    }

    static String rank(PrincipalActivity a, int r) {
        // Board rows start at 0, so rank r is board[r - 1], and the cells are joined from the
        // a-file to the h-file; after 1. e4, rank 4 reads "vvvvPvvv".
        return String.join("", a.boardView.board[r - 1]);
    }

    /** A position from a FEN list, as a user picks it (SelectPositionListener). */
    static void position(PrincipalActivity a, String... fens) throws Exception {
        File f = File.createTempFile("pos", ".fen");
        Files.write(f.toPath(), String.join("\n", fens).getBytes());
        a.loadFenFile(f.getPath());
        // The FENs go one per line into a temporary file, and the last entry of the list dialog is
        // clicked, so a single FEN is picked at index 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(fens.length - 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMoveIsPlayedByTapsAndAnIllegalTargetKeepsThePiece() {
        PrincipalActivity a = start();
        play(a, "e2e4");
        // After 1. e4 the FEN has black to move, e3 as the en passant square and the fullmove
        // number still 1.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", a.currentFen);
        assertEquals("vvvvPvvv", rank(a, 4));
        // History entries take the form "SAN|FEN", with entry 0 holding the starting position.
        assertEquals("e4|" + a.currentFen, a.positionHistory.get(1));
        play(a, "g8g5");
        assertEquals("Illegal move", ShadowToast.getTextOfLatestToast());
        // The knight stays selected on g8 (squares[6][7]), and its legal targets f6 (5,5) and h6
        // (7,5) keep their guide marks.
        assertTrue(a.boardView.squares[6][7].selected);
        assertTrue(a.boardView.squares[5][5].guideMarked && a.boardView.squares[7][5].guideMarked);
        // Because g8 is still selected, a single tap on f6 completes the move.
        tap(a, "f6");
        assertEquals("1. e4 Nf6", a.movesText);
    }

    @Test
    public void mateEndsTheGameAndAnEngineMatchIsRefused() {
        PrincipalActivity a = start();
        play(a, "f2f3", "e7e5", "g2g4", "d8h4");
        assertTrue(a.gameOver);
        assertEquals("1. f3 e5 2. g4 Qh4#", a.movesText);
        assertEquals("0-1", a.gameHeader.result);
        // Once gameOver is set, menu 3, item 6 is refused with a toast instead of starting an
        // engine match.
        menu(a, 3, 6);
        assertEquals(a.getString(R.string.rec_partida_terminada), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVariantArrowShowsItsLineAndTheGameStays() {
        PrincipalActivity a = start();
        a.loadGame("[Event \"v\"]\n\n1. e4 (1. d4 d5) e5 *", true, false);
        ShadowLooper.idleMainLooper();
        assertEquals(2, a.boardView.variantMoves.size());
        // The tapped square d4 is the target of the variation's first move, so tapping it plays 1.
        // d4.
        tap(a, "d4");
        assertEquals("vvvPvvvv", rank(a, 4));
        ((ViewGroup) a.navigationBar).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        // The third navigation button steps through the variation, so d5 appears on rank 5; the
        // history size and ply 2 (e5) show that the main game line is unchanged.
        assertEquals("vvvpvvvv", rank(a, 5));
        assertEquals(3, a.positionHistory.size());
        assertEquals("e5", a.plyMove(2));
    }

    @Test
    public void newGameOnAnEmptyBoardOpensTheEditorAndDiscardingRestores() {
        PrincipalActivity a = start();
        play(a, "e2e4");
        // Menu 0, item 0, item 2 leaves rank 1 empty and switches the panels: the annotation panel
        // shows the editor and the move list is hidden.
        menu(a, 0, 0, 2);
        assertTrue(a.editingBoard);
        assertEquals("vvvvvvvv", rank(a, 1));
        assertEquals(View.VISIBLE, a.annotationPanel.getVisibility());
        assertEquals(View.GONE, a.notationScroll.getVisibility());
        a.onBackPressed();
        // On an empty board the positive button is hidden, so the position can only be discarded.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.editingBoard);
        assertEquals(View.VISIBLE, a.notationScroll.getVisibility());
        assertEquals(View.VISIBLE, a.gamePanel.getVisibility() & a.notesPanel.getVisibility());
        // Discarding returns to the standard start with a one-entry history, not to the game with
        // e4 that was played before.
        assertEquals(START, a.currentFen);
        assertEquals(1, a.positionHistory.size());
        assertEquals("RNBQKBNR", rank(a, 1));
    }

    @Test
    public void anEditedPositionBecomesANewGame() {
        PrincipalActivity a = start();
        menu(a, 0, 0, 1);
        // Palette offset 0 selects the white king; the next taps move the king from e1 to e4 and a
        // pawn from d2 to d5.
        palette(a, 0);
        assertEquals("K", a.editPiece);
        play(a, "e1e4", "d2d5");
        palette(a, 30);
        // Palette offset 30 opens a dialog whose first child is a radio group and whose last child
        // is the confirm control; the second-to-last child, an edit field, is emptied before
        // confirming.
        ViewGroup box = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((RadioGroup) box.getChildAt(0)).getChildAt(1).performClick();
        ((android.widget.EditText) box.getChildAt(box.getChildCount() - 2)).setText("");
        box.getChildAt(box.getChildCount() - 1).performClick();
        // The confirmed FEN has black to move and keeps only the kq castling rights, since the
        // white king has left e1.
        assertTrue(a.annotationTextView.getText().toString().endsWith(" b kq - 0 1"));
        a.onBackPressed();
        button(DialogInterface.BUTTON_POSITIVE);
        String fen = "rnbqkbnr/pppppppp/8/3P4/4K3/8/PPP1PPPP/RNBQ1BNR b kq - 0 1";
        assertEquals(fen, a.currentFen);
        assertEquals(fen, a.gameHeader.fen);
        assertFalse(a.editingBoard);
        play(a, "g8f6");
        // A game that starts with black to move numbers its first move "1...", and Nf6 gives check
        // to the king on e4.
        assertEquals("1... Nf6+", a.movesText);
    }

    @Test
    public void editFenEditsTheShownPositionIntoANewGame() {
        PrincipalActivity a = start();
        play(a, "e2e4", "e7e5", "g1f3");
        // Menu 1, item 10 opens the editor on the position currently shown; tapping e5 empties
        // that square, as the fifth rank of the resulting FEN shows.
        menu(a, 1, 10);
        assertTrue(a.editingBoard);
        tap(a, "e5");
        a.onBackPressed();
        button(DialogInterface.BUTTON_POSITIVE);
        // The new game's FEN has no en passant square, a halfmove clock of 1 and a fullmove number
        // reset to 1.
        assertEquals("rnbqkbnr/pppp1ppp/8/8/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 1", a.currentFen);
        assertEquals(View.VISIBLE, a.notationScroll.getVisibility());
        play(a, "b8c6");
        assertEquals("1... Nc6", a.movesText);
    }

    @Test
    public void aPositionFromAFenListStartsAGame() throws Exception {
        PrincipalActivity a = start();
        position(a, "8/8/8/8/8/8/8/8 w - - 0 1");
        // An all-empty board is rejected with a toast, and the current position is left unchanged.
        assertEquals(a.getString(R.string.rec_fen_no_valido), ShadowToast.getTextOfLatestToast());
        assertEquals(START, a.currentFen);
        position(a, "4k3/8/8/8/8/8/4P3/4K3 b - - 3 40");
        // The accepted FEN keeps its halfmove clock of 3, while its fullmove number of 40 is reset
        // to 1.
        assertEquals("4k3/8/8/8/8/8/4P3/4K3 b - - 3 1", a.currentFen);
        assertEquals("vvvvkvvv", rank(a, 8));
        play(a, "e8d7");
        assertEquals("1... Kd7", a.movesText);
    }

    @Test
    public void flipTapNavigationAndSwipe() {
        PrincipalActivity a = start();
        // Menu 0, item 5, item 0 flips the board; item 5, item 4 then turns on tap navigation.
        menu(a, 0, 5, 0);
        assertTrue(a.boardView.flipped);
        play(a, "e2e4", "e7e5");
        menu(a, 0, 5, 4);
        assertTrue(a.tapNavigation);
        tap(a, "h4");   // flipped: the h-file is on the left half
        // With tap navigation on, a tap on the left half steps back one ply, to the position after
        // e4.
        assertEquals("e4", a.plyMove(1));
        assertTrue(a.currentFen.startsWith("rnbqkbnr/pppppppp/8/8/4P3"));
        // a4 lies on the right half of the flipped board, so this tap steps forward again, to the
        // position after e5.
        tap(a, "a4");
        assertTrue(a.currentFen.startsWith("rnbqkbnr/pppp1ppp"));
        a.tapNavigation = false;
        int w = a.boardView.getWidth();
        touch(a.boardView, MotionEvent.ACTION_DOWN, 10, 50);
        touch(a.boardView, MotionEvent.ACTION_UP, w - 10, 50);
        // With tap navigation off, a left-to-right swipe across the board steps back one ply.
        assertTrue(a.currentFen.startsWith("rnbqkbnr/pppppppp/8/8/4P3"));
    }

    @Test
    public void longPressesGoToTheStartOrANewGame() {
        PrincipalActivity a = start();
        play(a, "e2e4", "e7e5");
        ViewGroup nav = (ViewGroup) a.navigationBar;
        // A long press on the first button jumps to the start but keeps all three history entries;
        // a long press on the second starts a new game with an empty history and an empty move
        // text.
        nav.getChildAt(0).performLongClick();
        assertEquals(START, a.currentFen);
        assertEquals(3, a.positionHistory.size());
        nav.getChildAt(1).performLongClick();
        assertEquals(1, a.positionHistory.size());
        assertEquals("", a.movesText);
    }

    // ---- rules ----

    static int[] sq(String m) {
        // Returns {fromRow, fromCol, toRow, toCol}, with row 0 as rank 8 and column 0 as the
        // a-file: "e2e4" gives {6, 4, 4, 4}.
        return new int[]{'8' - m.charAt(1), m.charAt(0) - 'a', '8' - m.charAt(3), m.charAt(2) - 'a'};
    }

    static boolean legal(String fen, String m) {
        int[] q = sq(m);
        return PrincipalActivity.legalMove(PrincipalActivity.fenToArray(fen), PrincipalActivity.fenFields(fen), q[0], q[1], q[2], q[3]);
    }

    static String san(String fen, String m) {
        int[] q = sq(m);
        // The empty final argument is the promotion piece; the promotion test shows that a pawn
        // reaching the last rank then becomes a queen.
        return PrincipalActivity.moveToSan(PrincipalActivity.fenToArray(fen), PrincipalActivity.fenFields(fen), q[0], q[1], q[2], q[3], "");
    }

    @Test
    public void castlingNeedsItsRightAndNoAttackedKingSquare() {
        String both = "r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1";
        assertTrue(legal(both, "e1g1") && legal(both, "e1c1"));
        // Without the K right, kingside castling is refused even on an open path.
        assertFalse(legal("r3k2r/8/8/8/8/8/8/R3K2R w Qkq - 0 1", "e1g1"));
        assertFalse(legal("r3kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1", "e1g1"));   // through f1
        assertTrue(legal("r3kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1", "e1c1"));
        assertFalse(legal("k5r1/8/8/8/8/8/8/R3K2R w KQ - 0 1", "e1g1"));    // into g1
        assertFalse(legal("k3r3/8/8/8/8/8/8/R3K2R w KQ - 0 1", "e1c1"));    // out of check
        assertFalse(legal("r3k2r/8/8/8/8/8/8/RN2K2R w KQkq - 0 1", "e1c1")); // b1 occupied
        String[] f = PrincipalActivity.fenFields(both);
        String[][] b = PrincipalActivity.fenToArray(both);
        // Moving the h1 rook (7,7) to h2 (6,7) removes only white's K right, which leaves "Qkq".
        assertEquals("Qkq", PrincipalActivity.fenFields(PrincipalActivity.fenAfterMove(b, f, 7, 7, 6, 7, ""))[2]);
        // The a8 rook (0,0) capturing on a1 (7,0) costs white the Q right, but the field still
        // starts with K.
        assertEquals("K", PrincipalActivity.fenFields(PrincipalActivity.fenAfterMove(b, f, 7, 0, 0, 0, ""))[2].substring(0, 1));
        // With black to move, e8-g8 castles: the rook lands on f8, black's kq rights go, the
        // halfmove clock goes from 0 to 1 and the fullmove number from 1 to 2.
        assertEquals("r4rk1/8/8/8/8/8/8/R3K2R w KQ - 1 2", PrincipalActivity.fenAfterMove(b, new String[]{f[0], "b", f[2], "-", "0", "1"}, 0, 4, 0, 6, ""));
    }

    @Test
    public void enPassantOnlyRightAfterTheDoubleStep() throws Exception {
        // With "-" as the en passant field, exd6 is illegal even though a black pawn stands on d5.
        assertFalse(legal("4k3/8/8/3pP3/8/8/8/4K3 w - - 0 2", "e5d6"));
        PrincipalActivity a = start();
        position(a, "4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
        play(a, "d7d5");
        assertEquals("d6", a.currentFen.split(" ")[3]);
        play(a, "e5d6");
        assertEquals("vvvvvvvv", rank(a, 5));
        // The en passant capture clears the d5 pawn from rank 5 and puts the white pawn on d6.
        assertEquals("vvvPvvvv", rank(a, 6));
        assertEquals("1... d5 2. exd6", a.movesText);
    }

    @Test
    public void promotionTakesThePieceChosenInTheDialog() throws Exception {
        PrincipalActivity a = start();
        position(a, "1k6/4P3/8/8/8/8/8/4K3 w - - 0 1");
        play(a, "e7e8");
        assertTrue(a.promotionPending);
        // Item 3 of the promotion dialog gives a knight, and the SAN records it as "e8=N".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        assertEquals("1k2N3/8/8/8/8/8/8/4K3 b - - 0 1", a.currentFen);
        assertEquals("vkvvNvvv", rank(a, 8));
        assertEquals("1. e8=N", a.movesText);
        assertEquals("e8=N|" + a.currentFen, a.positionHistory.get(1));
        // With no promotion piece given, the SAN is built for a queen, which checks the king on b8
        // along the eighth rank.
        assertEquals("e8=Q+", san("1k6/4P3/8/8/8/8/8/4K3 w - - 0 1", "e7e8"));
    }

    @Test
    public void pinnedPiecesAndKingsCannotExposeTheKing() {
        String pin = "4k3/4r3/8/8/8/8/4N3/4K2N w - - 0 1";
        // The e2 knight is pinned to its king by the e7 rook, while the h1 knight is free to move.
        assertFalse(legal(pin, "e2c3"));
        assertTrue(legal(pin, "h1g3"));
        // f2-e2 lies along the rook's rank, so the king cannot step onto e2.
        assertFalse(legal("4k3/8/8/8/8/8/5r2/4K3 w - - 0 1", "e1e2"));
        assertFalse(legal("4k3/8/8/8/8/8/8/4K3 b - - 0 1", "e1e2"));   // not the side to move
    }

    @Test
    public void stalemateEndsTheGameDrawn() throws Exception {
        PrincipalActivity a = start();
        position(a, "7k/8/6K1/8/8/8/5Q2/8 w - - 0 1");
        // Qf7 leaves the h8 king no move (g8, g7 and h7 are all covered) and no check, which is
        // stalemate.
        play(a, "f2f7");
        assertTrue(a.gameOver);
        assertEquals("1/2-1/2", a.gameHeader.result);
        assertEquals("stalemate", a.resultReason);
        assertFalse(PrincipalActivity.kingInCheck(a.board, false));
    }

    @Test
    public void sanNamesTheMovingPieceOnlyAsFarAsNeeded() {
        // Both rooks reach d2 along the second rank, so the file letter tells them apart.
        assertEquals("Rad2", san("4k3/8/8/8/8/8/R6R/4K3 w - - 0 1", "a2d2"));
        // The knights on g1 and g5 share the g-file, so the rank digit is used instead.
        assertEquals("N1f3", san("4k3/8/8/6N1/8/8/8/4K1N1 w - - 0 1", "g1f3"));
        // The queens on a3 and c1 also reach b2, and a1 shares a file with the first and a rank
        // with the second, so the full square is needed.
        assertEquals("Qa1b2", san("4k3/8/8/8/8/Q7/8/Q1Q1K3 w - - 0 1", "a1b2"));
        // The pinned e2 knight cannot legally reach g3, so no disambiguation is added.
        assertEquals("Ng3", san("4k3/4r3/8/8/8/8/4N3/4K2N w - - 0 1", "h1g3"));
        assertEquals("O-O-O", san("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "e1c1"));
        assertEquals("Rxa8+", san("r3k3/8/8/8/8/8/8/R3K3 w - - 0 1", "a1a8"));
    }
}
