package app.packs.adminpgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    static PrincipalActivity start() {
        PrincipalActivity a = Robolectric.buildActivity(PrincipalActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Taps the centre of a square ("e2") on the board view, as a finger would. */
    static void tap(PrincipalActivity a, String sq) {
        ChessBoardView v = a.boardView;
        if (v.squares[0][0].bounds.isEmpty()) v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect r = v.squares[sq.charAt(0) - 'a'][sq.charAt(1) - '1'].bounds;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        ShadowLooper.idleMainLooper();
    }

    static void play(PrincipalActivity a, String... moves) {
        for (String m : moves) { tap(a, m.substring(0, 2)); tap(a, m.substring(2, 4)); }
    }

    @Test
    public void playAMove() {
        PrincipalActivity a = start();
        System.out.println("size " + a.boardView.getWidth() + "x" + a.boardView.getHeight());
        play(a, "e2e4");
        System.out.println(a.currentFen + " " + a.positionHistory + " [" + a.movesText + "] " + a.movesTextView.getText());
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", a.currentFen);
    }

    static void choose(int item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void gameEnd() {
        PrincipalActivity a = start();
        play(a, "f2f3", "e7e5", "g2g4", "d8h4");
        System.out.println(a.gameOver + " " + a.movesText + " " + a.resultText+" "+ShadowToast.getTextOfLatestToast());
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(3));
        choose(6);
        System.out.println(ShadowToast.getTextOfLatestToast());
    }

    /** Touches character offset k of the editor's palette text. */
    static void palette(PrincipalActivity a, int k) {
        android.text.Layout l = a.annotationTextView.getLayout();
        int line = l.getLineForOffset(k);
        for (int x=0;x<60;x+=3) System.out.print(l.getOffsetForHorizontal(1, x)+","); System.out.println(" start="+l.getLineStart(1)+" "+l.getLineEnd(1));
        System.out.println("k="+k+" lines="+l.getLineCount()+" line="+line+" x="+l.getPrimaryHorizontal(k)+" top="+l.getLineTop(line)+" off="+l.getOffsetForHorizontal(line, l.getPrimaryHorizontal(k) + 2)+" lineAtY="+l.getLineForVertical((l.getLineTop(line) + l.getLineBottom(line)) / 2));
        a.annotationTextView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                l.getPrimaryHorizontal(k) + 2, (l.getLineTop(line) + l.getLineBottom(line)) / 2f, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editor() {
        PrincipalActivity a = start();
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(0));
        choose(0);
        choose(2);
        palette(a, 0); System.out.println("piece "+a.editPiece);
        tap(a, "e1");
        palette(a, 13); System.out.println("piece "+a.editPiece);
        tap(a, "e8");
        palette(a, 30);
        System.out.println(a.editFen);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        android.view.ViewGroup box = (android.view.ViewGroup) shadowOf(d).getView();
        ((android.widget.RadioGroup) box.getChildAt(0)).getChildAt(1).performClick();
        box.getChildAt(box.getChildCount() - 1).performClick();
        System.out.println(a.editFen + " / " + a.annotationTextView.getText());
        a.onBackPressed();
        d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println(a.currentFen + " " + a.positionHistory + " " + a.editingBoard+" "+a.gameHeader.fen+" "+a.boardView.board[0][4]);
        play(a, "e8d8");
        System.out.println(a.currentFen + " " + a.movesText);
    }

    @Test
    public void fenList() throws Exception {
        PrincipalActivity a = start();
        java.io.File f = java.io.File.createTempFile("pos", ".fen");
        java.nio.file.Files.write(f.toPath(), "8/8/8/8/8/8/8/8 w - - 0 1\n4k3/8/8/8/8/8/4P3/4K3 b - - 3 40\n".getBytes());
        a.loadFenFile(f.getPath());
        choose(0);
        System.out.println(ShadowToast.getTextOfLatestToast()+" "+a.currentFen);
        a.loadFenFile(f.getPath());
        choose(1);
        System.out.println(a.currentFen+" "+a.positionHistory+" "+a.boardView.board[1][4]);
        play(a, "e8d7");
        System.out.println(a.currentFen+" "+a.movesText+" "+a.movesTextView.getText());
    }

    @Test
    public void nav() {
        PrincipalActivity a = start();
        play(a, "e2e4", "e7e5");
        a.tapNavigation = true;
        tap(a, "b4");
        System.out.println(a.currentFen);
        tap(a, "h4");
        System.out.println(a.currentFen);
        a.tapNavigation = false;
        ChessBoardView v = a.boardView;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 100, 0));
        System.out.println("swipe " + a.currentFen);
    }
}
