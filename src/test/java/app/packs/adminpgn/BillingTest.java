package app.packs.adminpgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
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

/** Full version (billing stand-in), the gates, rating, notices, feedback and the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void clearStore() {
        BillingHelper.clearTestPurchases();
    }

    /** Starts the app (launcher, or VIEW of a PGN file) and lets the inventory query end. */
    private PrincipalActivity start(File pgn) throws Exception {
        Intent i = pgn == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.fromFile(pgn));
        PrincipalActivity a = Robolectric.buildActivity(PrincipalActivity.class, i).setup().get();
        idle();
        return a;
    }

    private static void idle() throws InterruptedException {
        for (int k = 0; k < 8; k++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View f = find(((ViewGroup) v).getChildAt(k), text);
                if (f != null) return f;
            }
        return null;
    }

    private static <T extends View> T first(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                T f = first(((ViewGroup) v).getChildAt(k), c);
                if (f != null) return f;
            }
        return null;
    }

    /** The "Full version" entry of the action bar menu; returns the dialog it opens. */
    private static Dialog purchaseDialog(PrincipalActivity a) {
        assertEquals(s(R.string.rec_version_completa), a.getResources().getStringArray(R.array.menu_barra)[4]);
        shadowOf(a).clickMenuItem(4);
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog d, int textId) {
        find(d.getWindow().getDecorView(), s(textId)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private File pgn(String name, String text) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileWriter w = new FileWriter(f)) { w.write(text); }
        return f;
    }

    @Test
    public void startRunsAsFreeVersionAndAFailedSetupCloses() throws Exception {
        PrincipalActivity a = start(null);
        assertFalse(a.isFinishing());
        assertNull(find(purchaseDialog(a).getWindow().getDecorView(), s(R.string.rec_anular_compra)));
        BillingHelper.setTestSetupFails(true);
        a = start(null);
        assertTrue(a.isFinishing());
        assertEquals(s(R.string.rec_falla_ini_iab), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyingEndsUnpaidWithTheStandIn() throws Exception {
        PrincipalActivity a = start(null);
        Dialog d = purchaseDialog(a);
        click(d, R.string.rec_comprar);
        assertFalse(d.isShowing());
        assertEquals(s(R.string.rec_error_en_la_compra) + "\n" + s(R.string.rec_o_compra_cancelada), message(latest()));
        assertFalse(a.premiumUnlocked);
    }

    @Test
    public void aTestSetPurchaseThanksAndTakesEffectAtTheNextStart() throws Exception {
        PrincipalActivity a = start(null);
        BillingHelper.setTestPurchase("escuappr");
        click(purchaseDialog(a), R.string.rec_comprar);
        assertEquals(10010, shadowOf(a).getLastIntentSenderRequest().requestCode);
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"escuappr\"}");
        a.onActivityResult(10010, Activity.RESULT_OK, data);
        assertEquals(s(R.string.rec_gracias_comprar_app) + "\n" + s(R.string.rec_reiniciar_app), message(latest()));
        assertFalse(a.premiumUnlocked && a.isPremiumValid());
        a = start(null);
        assertNotNull(find(purchaseDialog(a).getWindow().getDecorView(), s(R.string.rec_anular_compra)));
    }

    @Test
    public void aCancelledPurchaseScreenReportsTheError() throws Exception {
        PrincipalActivity a = start(null);
        BillingHelper.setTestPurchase("escuappr");
        click(purchaseDialog(a), R.string.rec_comprar);
        Object first = shadowOf(a).getLastIntentSenderRequest();
        a.onActivityResult(10010, Activity.RESULT_CANCELED, new Intent());
        assertEquals(s(R.string.rec_error_en_la_compra) + "\n" + s(R.string.rec_o_compra_cancelada), message(latest()));
        // the flow was ended, so a second one starts
        click(purchaseDialog(a), R.string.rec_comprar);
        assertNotSame(first, shadowOf(a).getLastIntentSenderRequest());
    }

    @Test
    public void consumeRemovesTheHeldPurchase() throws Exception {
        BillingHelper.setTestPurchase("escuappr");
        PrincipalActivity a = start(null);
        assertTrue(a.premiumUnlocked && a.isPremiumValid());
        click(purchaseDialog(a), R.string.rec_anular_compra);
        idle();
        a = start(null);
        assertFalse(a.premiumUnlocked);
        assertNull(find(purchaseDialog(a).getWindow().getDecorView(), s(R.string.rec_anular_compra)));
    }

    @Test
    public void engineSpinnerGate() throws Exception {
        File dir = new File(app.getFilesDir(), "engines");
        dir.mkdirs();
        new File(dir, "Komodo").createNewFile();
        for (boolean paid : new boolean[] {false, true}) {
            if (paid) BillingHelper.setTestPurchase("escuappr");
            PrincipalActivity a = start(null);
            shadowOf(a).clickMenuItem(3);
            shadowOf(latest()).clickOnItem(4);
            AlertDialog list = latest();
            CharSequence[] names = shadowOf(list).getItems();
            shadowOf(list).clickOnItem(java.util.Arrays.asList(names).indexOf("Komodo"));
            Spinner hash = first(shadowOf(latest()).getView(), Spinner.class);
            int old = hash.getSelectedItemPosition();
            hash.setSelection(old + 1);
            hash.getOnItemSelectedListener().onItemSelected(hash, null, old + 1, old + 1);
            assertEquals(paid ? old + 1 : old, hash.getSelectedItemPosition());
            if (!paid) assertEquals(s(R.string.rec_opcion_no_libre) + "\n" + s(R.string.rec_solo_primer_motor), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void themeListGate() throws Exception {
        for (boolean paid : new boolean[] {false, true}) {
            if (paid) BillingHelper.setTestPurchase("escuappr");
            PrincipalActivity a = start(null);
            shadowOf(a).clickMenuItem(0);
            shadowOf(latest()).clickOnItem(5);
            shadowOf(latest()).clickOnItem(3);
            ListView themes = first(shadowOf(latest()).getView(), ListView.class);
            int[][] cases = {{9, 7}, {5, 4}, {1, 2}};
            for (int[] c : cases) {
                themes.performItemClick(null, c[0], c[0]);
                assertEquals(paid ? c[0] : c[1], a.squareTheme);
            }
        }
    }

    private static final String TWO = "[Event \"A\"]\n\n1. e4 e5 *\n\n[Event \"B\"]\n\n1. d4 d5 *\n";

    @Test
    public void clockHideGate() throws Exception {
        for (boolean paid : new boolean[] {false, true}) {
            if (paid) BillingHelper.setTestPurchase("escuappr");
            File f = pgn("two.pgn", TWO);
            PrincipalActivity a = start(f);
            assertEquals(2, a.gameListAdapter.items.size());
            pgn("two.pgn", TWO + "\n[Event \"C\"]\n\n1. c4 *\n");
            for (int k = 0; k < 2; k++) {
                shadowOf(a).clickMenuItem(1);
                shadowOf(latest()).clickOnItem(5);
            }
            idle();
            assertFalse(a.clockVisible);
            // without the full version hiding the clock reloads the file
            assertEquals(paid ? 2 : 3, a.gameListAdapter.items.size());
        }
    }

    /** A long click on the first move of the moves view, as a finger would do it. */
    private static void longClickMoves(PrincipalActivity a) {
        TextView tv = a.movesTextView;
        tv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tv.layout(0, 0, 480, tv.getMeasuredHeight());
        android.text.Layout l = tv.getLayout();
        float x = l.getPrimaryHorizontal(1) / 2 + tv.getTotalPaddingLeft(), y = l.getLineBottom(0) / 2f + tv.getTotalPaddingTop();
        long t = SystemClock.uptimeMillis();
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.performLongClick();
    }

    @Test
    public void freeUseCounterGate() throws Exception {
        for (boolean paid : new boolean[] {false, true}) {
            if (paid) BillingHelper.setTestPurchase("escuappr");
            PrincipalActivity a = start(pgn("one.pgn", "[Event \"A\"]\n\n1. e4 e5 *\n"));
            prefs().edit().putBoolean("cla_MostrarAvisoClickLargo", false).commit();
            for (int use = 0; use < 4; use++) {
                longClickMoves(a);
                AlertDialog options = latest();
                shadowOf(options).clickOnItem(3);
                if (use < 3) {
                    assertNotSame(options, latest());
                    latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    idle();
                }
            }
            // three uses, then the message, also with a purchase (the counter has no bypass)
            assertEquals(s(R.string.rec_opcion_no_libre) + "  test", ShadowToast.getTextOfLatestToast());
        }
    }

    private Dialog startWithRateDialog(int startsBefore) throws Exception {
        prefs().edit().putInt("cla_NumArranques", startsBefore).commit();
        Dialog before = ShadowDialog.getLatestDialog();
        start(null);
        Dialog d = ShadowDialog.getLatestDialog();
        return d != before && d != null && find(d.getWindow().getDecorView(), s(R.string.rec_valorar_app_texto)) != null ? d : null;
    }

    @Test
    public void rateDialogEveryFifthStartUntilDeclined() throws Exception {
        assertNull(startWithRateDialog(0));
        assertNull(startWithRateDialog(5));
        click(startWithRateDialog(4), R.string.rec_mas_tarde);
        assertTrue(prefs().getBoolean("cla_MostrarValorarApp", true));
        Dialog d = startWithRateDialog(9);
        click(d, R.string.rec_no_volver_preguntar);
        assertFalse(d.isShowing());
        assertFalse(prefs().getBoolean("cla_MostrarValorarApp", true));
        assertNull(startWithRateDialog(14));
    }

    @Test
    public void rateNowOpensTheStorePageAndStopsAsking() throws Exception {
        click(startWithRateDialog(4), R.string.rec_valorar_ahora);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertNull(startWithRateDialog(9));
    }

    @Test
    public void feedbackByEmail() throws Exception {
        Dialog d = startWithRateDialog(4);
        first(d.getWindow().getDecorView(), Spinner.class).setSelection(2);
        click(d, R.string.rec_enviar_comentario);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(s(R.string.rec_enviar_correo), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(s(R.string.rec_comentario) + " " + s(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith(s(R.string.app_name) + " v" + s(R.string.version_name) + "\nAndroid Api: "));
        assertTrue(body, body.endsWith("\n\n\n\n" + app.getResources().getStringArray(R.array.Temas_Comentario)[2]));
        assertFalse(d.isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(startWithRateDialog(9), R.string.rec_enviar_comentario);
        assertEquals(s(R.string.rec_no_gestor_correo), ShadowToast.getTextOfLatestToast());
    }

    /** Runs the gesture; returns the notice it showed (or null), after pressing OK with the box as given. */
    private static AlertDialog notice(Runnable gesture, int textId, boolean tick) {
        AlertDialog before = latest();
        gesture.run();
        AlertDialog d = null;
        for (Dialog x : ShadowDialog.getShownDialogs())
            if (x != before && x instanceof AlertDialog && shadowOf((AlertDialog) x).getMessage() != null
                    && s(textId).equals(shadowOf((AlertDialog) x).getMessage().toString()) && x.isShowing()) d = (AlertDialog) x;
        if (d == null) return null;
        first(shadowOf(d).getView(), CheckBox.class).setChecked(tick);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void longClickAndSwipeNoticesUntilDeclined() throws Exception {
        PrincipalActivity a = start(pgn("one.pgn", "[Event \"A\"]\n\n1. e4 e5 2. Nf3 *\n"));
        Runnable longClick = () -> longClickMoves(a);
        Runnable swipe = () -> {
            long t = SystemClock.uptimeMillis();
            a.boardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
            a.boardView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 50, 0));
        };
        int[] texts = {R.string.rec_aviso_click_largo, R.string.rec_aviso_swipe_jugadas};
        String[] keys = {"cla_MostrarAvisoClickLargo", "cla_MostrarAvisoSwipeJugadas"};
        Runnable[] gestures = {longClick, swipe};
        for (int m = 0; m < 2; m++) {
            assertNotNull(notice(gestures[m], texts[m], false));
            assertTrue(prefs().getBoolean(keys[m], true));
            assertNotNull(notice(gestures[m], texts[m], true));
            assertFalse(prefs().getBoolean(keys[m], true));
            assertNull(notice(gestures[m], texts[m], false));
        }
        assertTrue(prefs().getBoolean(keys[0], true) == false && a.premiumUnlocked == false);
    }

    @Test
    public void storagePermissionAskedWhenTheFolderCannotBeMade() throws Exception {
        assertTrue(new File(Environment.getExternalStorageDirectory(), "AdminPgn").createNewFile());
        PrincipalActivity a = start(null);
        AlertDialog d = latest();
        assertEquals(s(R.string.rec_permiso_almacenamiento), message(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }
}
