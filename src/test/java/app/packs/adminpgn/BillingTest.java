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
}
