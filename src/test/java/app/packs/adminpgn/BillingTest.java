/*
 * Tests what the free and paid versions may do, plus the rate-app dialog, feedback mail, first-use
 * gesture notices and the storage permission request. Every scenario builds a fresh
 * PrincipalActivity through start(), optionally with a test purchase already held by
 * BillingHelper, and drives menus, dialogs and views through Robolectric shadows. Small helpers
 * find views by class and text inside dialog trees, write PGN files to external storage for VIEW
 * intents, and read the latest dialog, message or toast. Purchases set in one test are cleared
 * after it, while preferences written by a test are read back by the later starts within it.
 */
package app.packs.adminpgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import app.packs.adminpgn.billing.BillingHelper;
import java.io.File;
import java.io.FileWriter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Full version, its gates, rating, notices, feedback and the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * ONE is a single game; TWO appends a second, so a file holding TWO lists two games.
     */
    private static final String ONE = "[Event \"A\"]\n\n1. e4 e5 *\n", TWO = ONE + "\n[Event \"B\"]\n\n1. d4 d5 *\n";

    @After
    public void clearStore() {
        // Without this a held or failing test purchase would carry over into the next test's
        // starts.
        BillingHelper.clearTestPurchases();
    }

    /** Starts the app (launcher or VIEW of a file), the store holding a purchase if paid. */
    private static PrincipalActivity start(File pgn, boolean paid) throws Exception {
        // Set before the activity is built so that its own setup already sees the purchase.
        if (paid) BillingHelper.setTestPurchase("escuappr");
        Intent i = pgn == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.fromFile(pgn));
        PrincipalActivity a = Robolectric.buildActivity(PrincipalActivity.class, i).setup().get();
        idle();
        return a;
    }

    private static void idle() throws InterruptedException {
        // Eight rounds of a short sleep followed by draining the main looper give work that other
        // threads post back to the main thread time to arrive; one idle call would miss messages
        // posted after it.
        for (int k = 0; k < 8; k++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String s(int id) {
        return app().getString(id);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static <T extends View> T find(View v, Class<T> c, String text) {
        // Depth-first search returning the first match in child order; a null text matches any
        // view of the class, otherwise the view is read as a TextView.
        if (c.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return c.cast(v);
        T f = null;
        // The loop stops as soon as a child subtree yields a match.
        for (int k = 0; f == null && v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
            f = find(((ViewGroup) v).getChildAt(k), c, text);
        return f;
    }

    private static View root(Dialog d) {
        return d.getWindow().getDecorView();
    }

    private static TextView in(Dialog d, int textId) {
        return find(root(d), TextView.class, s(textId));
    }

    private static void click(View v) {
        v.performClick();
        // Idling after the click lets anything the listener posts, such as a new dialog, run
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The "Full version" entry of the action bar menu; returns the dialog it opens. */
    private static Dialog purchaseDialog(PrincipalActivity a) {
        // Asserting that entry 4 is the full-version label makes a reordered menu fail here
        // instead of clicking the wrong entry.
        assertEquals(s(R.string.rec_version_completa), a.getResources().getStringArray(R.array.menu_barra)[4]);
        shadowOf(a).clickMenuItem(4);
        return ShadowDialog.getLatestDialog();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(latest()).getMessage().toString();
    }

    private static File pgn(String name, String text) throws Exception {
        // Files go to the external storage root; writing the same name again replaces the content.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileWriter w = new FileWriter(f)) { w.write(text); }
        return f;
    }

    private static String failed() {
        // The failed-purchase message is two strings joined by a newline.
        return s(R.string.rec_error_en_la_compra) + "\n" + s(R.string.rec_o_compra_cancelada);
    }

    @Test
    public void startRunsAsFreeVersionAndAFailedSetupCloses() throws Exception {
        PrincipalActivity a = start(null, false);
        assertFalse(a.isFinishing());
        // A free start offers no entry to cancel a purchase.
        assertNull(in(purchaseDialog(a), R.string.rec_anular_compra));
        BillingHelper.setTestSetupFails(true);
        // With a failing setup the next start finishes at once and explains itself with a toast.
        assertTrue(start(null, false).isFinishing());
        assertEquals(s(R.string.rec_falla_ini_iab), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyingEndsUnpaidWithTheStandIn() throws Exception {
        PrincipalActivity a = start(null, false);
        Dialog d = purchaseDialog(a);
        // Buying with no purchase held closes the dialog, shows the failure message and leaves the
        // app unpaid.
        click(in(d, R.string.rec_comprar));
        assertFalse(d.isShowing());
        assertEquals(failed(), message());
        assertFalse(a.premiumUnlocked);
    }

    @Test
    public void aTestSetPurchaseThanksAndTakesEffectAtTheNextStart() throws Exception {
        PrincipalActivity a = start(null, false);
        // The purchase is set after the activity has started, so it is only seen by later buy
        // attempts and starts.
        BillingHelper.setTestPurchase("escuappr");
        click(in(purchaseDialog(a), R.string.rec_comprar));
        // A cancelled result for request 10010 also ends with the failure message.
        a.onActivityResult(10010, Activity.RESULT_CANCELED, new Intent());
        assertEquals(failed(), message());
        click(in(purchaseDialog(a), R.string.rec_comprar));
        // The second buy launches an intent sender, and its request code is the one
        // onActivityResult is then fed.
        assertEquals(10010, shadowOf(a).getLastIntentSenderRequest().requestCode);
        a.onActivityResult(10010, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"escuappr\"}"));
        assertEquals(s(R.string.rec_gracias_comprar_app) + "\n" + s(R.string.rec_reiniciar_app), message());
        // A successful purchase only thanks and asks for a restart; the running activity stays
        // unpaid, and only the next start shows the cancel-purchase entry.
        assertFalse(a.premiumUnlocked || a.isPremiumValid());
        assertNotNull(in(purchaseDialog(start(null, false)), R.string.rec_anular_compra));
    }

    @Test
    public void consumeRemovesTheHeldPurchase() throws Exception {
        PrincipalActivity a = start(null, true);
        assertTrue(a.premiumUnlocked && a.isPremiumValid());
        // Cancelling the purchase runs asynchronously, hence the extra idle before the next start
        // checks it is gone.
        click(in(purchaseDialog(a), R.string.rec_anular_compra));
        idle();
        a = start(null, false);
        assertFalse(a.premiumUnlocked);
        assertNull(in(purchaseDialog(a), R.string.rec_anular_compra));
    }

    @Test
    public void hideAdsOptionGate() throws Exception {
        // Both versions run in one test; each pass builds its own activity.
        for (boolean paid : new boolean[] {false, true}) {
            PrincipalActivity a = start(null, paid);
            // The checkbox of the purchase dialog stays ticked only when paid.
            find(root(purchaseDialog(a)), CheckBox.class, null).setChecked(true);
            assertEquals(paid, a.optionChecked);
            if (paid) find(root(purchaseDialog(a)), CheckBox.class, null).setChecked(false);
            // The latest toast is the thanks text with "!" when paid and the not-free text when
            // free.
            assertEquals(s(paid ? R.string.rec_gracias : R.string.rec_opcion_no_libre) + (paid ? "!" : ""), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void engineSpinnerGate() throws Exception {
        for (boolean paid : new boolean[] {false, true}) {
            PrincipalActivity a = start(null, paid);
            // engine menu, "Engine settings", the engine, then OK on the confirmation
            shadowOf(a).clickMenuItem(3);
            shadowOf(latest()).clickOnItem(4);
            shadowOf(latest()).clickOnItem(a.knownEngines.indexOf("Stockfish"));
            click(latest().getButton(DialogInterface.BUTTON_POSITIVE));
            Spinner hash = find(shadowOf(latest()).getView(), Spinner.class, null);
            int old = hash.getSelectedItemPosition();
            hash.setSelection(old + 1);
            // The listener is called directly so the gate runs now instead of waiting for a layout
            // pass.
            hash.getOnItemSelectedListener().onItemSelected(hash, null, old + 1, old + 1);
            // When free the spinner is put back to its old position.
            assertEquals(paid ? old + 1 : old, hash.getSelectedItemPosition());
            if (!paid) assertEquals(s(R.string.rec_opcion_no_libre) + "\n" + s(R.string.rec_solo_primer_motor), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void themeListGate() throws Exception {
        for (boolean paid : new boolean[] {false, true}) {
            PrincipalActivity a = start(null, paid);
            shadowOf(a).clickMenuItem(0);
            shadowOf(latest()).clickOnItem(5);
            shadowOf(latest()).clickOnItem(3);
            ListView themes = find(shadowOf(latest()).getView(), ListView.class, null);
            // Each pair is the clicked position and the theme a free start ends with: paid keeps
            // 9, 5 and 1, free gets 7, 4 and 2.
            for (int[] c : new int[][] {{9, 7}, {5, 4}, {1, 2}}) {
                themes.performItemClick(null, c[0], c[0]);
                assertEquals(paid ? c[0] : c[1], a.squareTheme);
            }
        }
    }

    @Test
    public void clockHideGate() throws Exception {
        for (boolean paid : new boolean[] {false, true}) {
            PrincipalActivity a = start(pgn("two.pgn", TWO), paid);
            assertEquals(2, a.gameListAdapter.items.size());
            // The file gains a third game after it was loaded, so a reload can be told apart.
            pgn("two.pgn", TWO + "\n[Event \"C\"]\n\n1. c4 *\n");
            // The same menu entry is chosen twice; after that the clock is hidden in both
            // versions.
            for (int k = 0; k < 2; k++) {
                shadowOf(a).clickMenuItem(1);
                shadowOf(latest()).clickOnItem(5);
            }
            idle();
            assertFalse(a.clockVisible);
            // free: the file is reloaded
            assertEquals(paid ? 2 : 3, a.gameListAdapter.items.size());
        }
    }

    /** A long click on the first move of the moves view, as a finger would do it. */
    private static void longClickMoves(PrincipalActivity a) {
        TextView tv = a.movesTextView;
        // Measuring at a width of 480 and laying out gives the text a layout, so touch offsets map
        // to characters.
        tv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        tv.layout(0, 0, 480, tv.getMeasuredHeight());
        // The touch goes just inside the top-left padding corner, on the first character, so the
        // long click lands on the first move.
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tv.getTotalPaddingLeft() + 0.5f, tv.getTotalPaddingTop() + 2, 0));
        tv.performLongClick();
    }

    @Test
    public void freeUseCounterGate() throws Exception {
        for (boolean paid : new boolean[] {false, true}) {
            PrincipalActivity a = start(pgn("one.pgn", ONE), paid);
            // With the long-click notice switched off the gesture opens the options list directly.
            prefs().edit().putBoolean("cla_MostrarAvisoClickLargo", false).commit();
            // Each pass chooses entry 3 of the options; the first three uses open a further dialog
            // confirmed with OK, and the fourth stops before any check so that the toast can be
            // read.
            for (int use = 0; use < 4; use++) {
                longClickMoves(a);
                AlertDialog options = latest();
                shadowOf(options).clickOnItem(3);
                if (use == 3) break;
                assertNotSame(options, latest());
                click(latest().getButton(DialogInterface.BUTTON_POSITIVE));
            }
            // also with a purchase: the counter has no bypass
            assertEquals(s(R.string.rec_opcion_no_libre) + "  test", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Starts the app for the (startsBefore+1)th time; returns the rate dialog it shows, or null. */
    private static Dialog startWithRateDialog(int startsBefore) throws Exception {
        // Sets the stored start count, then starts once more; a dialog counts only if it is new
        // and holds the rate text.
        prefs().edit().putInt("cla_NumArranques", startsBefore).commit();
        Dialog before = ShadowDialog.getLatestDialog();
        start(null, false);
        Dialog d = ShadowDialog.getLatestDialog();
        return d != before && d != null && in(d, R.string.rec_valorar_app_texto) != null ? d : null;
    }

    @Test
    public void rateDialogEveryFifthStartUntilDeclined() throws Exception {
        // Traced: starts 1 and 6 show nothing, starts 5 and 10 show the dialog, and after
        // declining start 15 shows nothing.
        assertNull(startWithRateDialog(0));
        assertNull(startWithRateDialog(5));
        click(in(startWithRateDialog(4), R.string.rec_mas_tarde));
        // "Later" keeps asking enabled.
        assertTrue(prefs().getBoolean("cla_MostrarValorarApp", true));
        Dialog d = startWithRateDialog(9);
        click(in(d, R.string.rec_no_volver_preguntar));
        // "Don't ask again" closes the dialog and turns the preference off.
        assertFalse(d.isShowing() || prefs().getBoolean("cla_MostrarValorarApp", true));
        assertNull(startWithRateDialog(14));
    }

    @Test
    public void rateNowOpensTheStorePageAndStopsAsking() throws Exception {
        click(in(startWithRateDialog(4), R.string.rec_valorar_ahora));
        // Rating now opens the app's store page and, as the next check shows, stops the dialog at
        // the tenth start.
        assertEquals("market://details?id=app.packs.adminpgn", shadowOf(app()).getNextStartedActivity().getDataString());
        assertNull(startWithRateDialog(9));
    }

    @Test
    public void feedbackByEmail() throws Exception {
        Dialog d = startWithRateDialog(4);
        // The entry chosen in the spinner ends up as the last line of the mail body.
        find(root(d), Spinner.class, null).setSelection(2);
        click(in(d, R.string.rec_enviar_comentario));
        // The mail intent is wrapped in a chooser that carries the title.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(s(R.string.rec_enviar_correo), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(s(R.string.rec_comentario) + " " + s(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith(s(R.string.app_name) + " v") && body.endsWith("\n\n\n\nProblem"));
        assertFalse(d.isShowing());
        // With activity checking on, starting an intent nothing can handle fails, and the app must
        // answer with the no-mail-client toast.
        shadowOf(app()).checkActivities(true);
        click(in(startWithRateDialog(9), R.string.rec_enviar_comentario));
        assertEquals(s(R.string.rec_no_gestor_correo), ShadowToast.getTextOfLatestToast());
    }

    /** Whether the gesture showed the notice; if so, OK is pressed with the box ticked or not. */
    private static boolean notice(Runnable gesture, int textId, boolean tick) {
        // The dialog that was latest before the gesture is remembered so an older notice is never
        // taken for a new one.
        AlertDialog before = latest();
        gesture.run();
        // Only a showing AlertDialog whose message is exactly the notice text counts; its box is
        // set as asked and OK pressed.
        for (Dialog x : ShadowDialog.getShownDialogs()) {
            if (x == before || !x.isShowing() || !(x instanceof AlertDialog)) continue;
            CharSequence m = shadowOf((AlertDialog) x).getMessage();
            if (m == null || !s(textId).equals(m.toString())) continue;
            find(shadowOf((AlertDialog) x).getView(), CheckBox.class, null).setChecked(tick);
            click(((AlertDialog) x).getButton(DialogInterface.BUTTON_POSITIVE));
            return true;
        }
        return false;
    }

    @Test
    public void longClickAndSwipeNoticesUntilDeclined() throws Exception {
        PrincipalActivity a = start(pgn("two.pgn", TWO), false);
        // The second gesture is a swipe on the board from x 300 to x 20 at the same height within
        // 50 ms.
        Runnable[] gestures = {() -> longClickMoves(a), () -> {
            a.boardView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
            a.boardView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 50, 0));
        }};
        int[] texts = {R.string.rec_aviso_click_largo, R.string.rec_aviso_swipe_jugadas};
        String[] keys = {"cla_MostrarAvisoClickLargo", "cla_MostrarAvisoSwipeJugadas"};
        // For each gesture: unticked OK keeps the notice enabled, ticked OK disables it, and a
        // third try shows no notice.
        for (int m = 0; m < 2; m++) {
            assertTrue(notice(gestures[m], texts[m], false));
            assertTrue(prefs().getBoolean(keys[m], true));
            assertTrue(notice(gestures[m], texts[m], true));
            assertFalse(prefs().getBoolean(keys[m], true));
            assertFalse(notice(gestures[m], texts[m], false));
        }
    }

    @Test
    public void storagePermissionAskedWhenTheFolderCannotBeMade() throws Exception {
        // A plain file already named AdminPgn keeps the folder of that name from being made, which
        // makes the start ask for storage permission.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "AdminPgn").createNewFile());
        PrincipalActivity a = start(null, false);
        assertEquals(s(R.string.rec_permiso_almacenamiento), message());
        click(latest().getButton(DialogInterface.BUTTON_POSITIVE));
        // OK on that message requests write access to external storage.
        assertArrayEquals(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }
}
