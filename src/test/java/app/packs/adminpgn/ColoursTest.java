/*
 * Robolectric tests for colours, themes and the settings screen. Each test starts the main
 * activity, clicks through menus, dialogs and preferences, then checks the stored preference
 * strings and what the activity and board view applied. Screens started for a result are taken
 * from the shadow activity and built from the same intent. Results go back through receiveResult
 * so the activity reapplies its settings.
 */
package app.packs.adminpgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.packs.adminpgn.billing.BillingHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColoursTest {
    /**
     * Runs after every test, even a failing one, so a test purchase never carries paid themes into
     * the next test.
     */
    @After public void unpaid() {
        BillingHelper.clearTestPurchases();
    }

    /**
     * Takes the activity through create, start and resume from a MAIN intent, then runs posted
     * main-looper work so startup tasks finish before the caller looks.
     */
    static PrincipalActivity main() {
        PrincipalActivity a = Robolectric.buildActivity(PrincipalActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static SharedPreferences prefs(Activity a) {
        return PreferenceManager.getDefaultSharedPreferences(a);
    }

    /** Taps row i of the latest list dialog and returns that dialog. */
    static AlertDialog tapRow(int i) {
        // The listener runs with a null view, and position and id are both i.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
        return d;
    }

    /**
     * Takes the next activity started for a result, asserts its class and request code, and builds
     * it from that same intent so it sees the same extras.
     */
    static <T extends Activity> T next(Activity from, Class<T> c, int request) {
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(c.getName(), r.intent.getComponent().getClassName());
        assertEquals(request, r.requestCode);
        return Robolectric.buildActivity(c, r.intent).setup().get();
    }

    @Test public void settingsChangedOnTheScreenApplyOnReturn() {
        PrincipalActivity a = main();
        // Menu item 10 opens the settings screen with request code 1000.
        new MenuClickListener(a).onClick(null, 10);
        PreferenciasActivity s = next(a, PreferenciasActivity.class, 1000);
        ListPreference size = (ListPreference) s.findPreference("cla_TamannoJugadas");
        size.setValue("8");
        // The summary shows the entry, not the stored value: value 8 reads as 24, the text size
        // checked below.
        assertEquals("24", size.getSummary().toString());
        ((ListPreference) s.findPreference("cla_ColorTemas")).setValue("4");
        ((ListPreference) s.findPreference("cla_Codificacion")).setValue("2");
        ((ListPreference) s.findPreference("cla_TiempoAutoPlay")).setValue("5");
        ((ListPreference) s.findPreference("cla_TamannoTableroVert")).setValue("9");
        ((android.preference.CheckBoxPreference) s.findPreference("cla_MostrarComentarios")).setChecked(false);
        // Read before the result so the vertical board size can be compared afterwards.
        int side = a.boardView.getLayoutParams().width;
        // Even a cancelled result from the settings screen makes the activity reread every
        // preference set above.
        shadowOf(a).receiveResult(new Intent(a, PreferenciasActivity.class), Activity.RESULT_CANCELED, null);
        // Text size is held in pixels, so 24 sp times the scaled density.
        assertEquals(24 * a.getResources().getDisplayMetrics().scaledDensity, a.movesTextView.getTextSize(), 0.01);
        assertEquals(0xFF1A1A1A, ((android.graphics.drawable.ColorDrawable) a.movesTextView.getBackground()).getColor());
        assertEquals(Color.WHITE, a.movesTextView.getCurrentTextColor());
        assertEquals("ISO-8859-1", a.fileEncoding);
        assertEquals(5, a.autoPlaySeconds);
        // Board size 9 gives half the earlier width, with one pixel allowed for integer rounding.
        assertEquals(side / 2, a.boardView.getLayoutParams().width, 1);
        assertFalse(a.showComments);
    }

    @Test public void customColourIsSavedAndUsedByTheUserTheme() {
        PrincipalActivity a = main();
        new MenuClickListener(a).onClick(null, 10);
        PreferenciasActivity s = next(a, PreferenciasActivity.class, 1000);
        Preference custom = s.findPreference("cla_ColoresPersonalizados");
        // Calls the click listener directly, which starts the colour screen with request code 100.
        custom.getOnPreferenceClickListener().onPreferenceClick(custom);
        ColoresActivity c = next(s, ColoresActivity.class, 100);
        ListView rows = (ListView) c.findViewById(R.id.listview);
        assertEquals(22, rows.getAdapter().getCount());
        // the picker: OK returns its colour, here the saved one (opaque)
        rows.performItemClick(null, 2, 2);
        // collect walks the decor view in pre-order, so the last Button gathered is taken as the
        // OK button.
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        java.util.List<View> buttons = new java.util.ArrayList<View>();
        collect(picker.getWindow().getDecorView(), Button.class, buttons);
        buttons.get(buttons.size() - 1).performClick();
        assertFalse(picker.isShowing());
        // Colours are stored as 0x followed by eight upper-case hex digits, alpha first.
        assertEquals("0xFF408008", prefs(a).getString("cla_ColorCasillasNegrasPers", ""));
        // the hex dialog for the light squares
        ((CheckBox) c.findViewById(R.id.id_chkDialogoManual)).setChecked(true);
        rows.performItemClick(null, 1, 1);
        AlertDialog hex = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) hex.findViewById(R.id.id_edCurrentColor)).setText("112233");
        // The update button parses the typed text into the current colour, and the positive button
        // then saves it for row 1.
        hex.findViewById(R.id.id_btnActualizarCurrentColor).performClick();
        hex.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0xFF112233", prefs(a).getString("cla_ColorCasillasBlancasPers", ""));
        prefs(a).edit().putString("cla_ColorCasillas", "0").commit();
        shadowOf(a).receiveResult(new Intent(a, PreferenciasActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals(2, a.squareTheme); // free version
        // A fresh activity is built so startup runs with the purchase in place; theme 0 then uses
        // both saved custom colours.
        BillingHelper.setTestPurchase("escuappr");
        a = main();
        assertEquals(0, a.squareTheme);
        assertEquals(0xFF112233, a.boardView.lightSquareColor);
        assertEquals(0xFF408008, a.boardView.darkSquareColor);
    }

    @Test public void themeListAppliesAndKeepsTheTheme() {
        PrincipalActivity a = main();
        // Menu item 5 opens the board options list, whose row 3 opens the theme dialog; its
        // ListView is the first one in its view tree.
        new MenuClickListener(a).onClick(null, 5);
        tapRow(3);
        ListView themes = collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        assertEquals(11, themes.getAdapter().getCount());
        // List position 5 stores theme "4" and marks adapter item 4 as selected.
        themes.performItemClick(null, 5, 5);
        assertEquals(4, a.squareTheme);
        assertEquals("4", prefs(a).getString("cla_ColorCasillas", ""));
        assertEquals(0xFFFFFFFA, a.boardView.lightSquareColor);
        assertTrue(((ColorItem) themes.getAdapter().getItem(4)).selected);
        // In the free version every stored theme from 7 up falls back to 7, so this row ends with
        // board image 7.
        themes.performItemClick(null, 9, 9);
        assertEquals(7, a.boardView.boardImage);
    }

    @Test public void boardOptionsItems() {
        PrincipalActivity a = main();
        new MenuClickListener(a).onClick(null, 5);
        // The options list has six rows, and row 2 switches the coordinates from transparent to
        // coordinatesColor.
        assertEquals(6, tapRow(2).getListView().getCount());
        assertEquals(Color.TRANSPARENT, a.boardView.coordinateColor);
        // The list is reopened before each tap: row 4 turns on tap navigation, row 0 flips the
        // board and row 5 opens settings with request 1000.
        a.showBoardOptions();
        tapRow(2);
        assertEquals(a.coordinatesColor, a.boardView.coordinateColor);
        a.showBoardOptions();
        tapRow(4);
        assertTrue(a.tapNavigation);
        a.showBoardOptions();
        tapRow(0);
        assertTrue(a.boardFlipped);
        a.showBoardOptions();
        tapRow(5);
        next(a, PreferenciasActivity.class, 1000);
    }

    @Test public void castlingBoxesKeepTheirClick() {
        PrincipalActivity a = main();
        // Seeds editFen with the current position before the FEN fields dialog is shown.
        a.editFen = a.currentFen;
        a.showFenFieldsDialog();
        java.util.List<View> boxes = new java.util.ArrayList<View>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class, boxes);
        // Exactly four check boxes, and one click on each must leave it unchecked.
        assertEquals(4, boxes.size());
        for (View b : boxes) {
            b.performClick();
            assertFalse(((CheckBox) b).isChecked());
        }
    }

    @Test public void menuRowsUseTheListTextColour() {
        PrincipalActivity a = main();
        prefs(a).edit().putString("cla_ColorTemas", "4").commit();
        a.applyPreferences();
        // Menu item 0 opens a list dialog; its first row is built straight from the adapter to
        // read its colours.
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(0));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        // List theme "4" gives white text on 0xFF1A1A1A, the same pair the settings test checks on
        // the moves text.
        assertEquals(Color.WHITE, row.getCurrentTextColor());
        assertEquals(0xFF1A1A1A, ((android.graphics.drawable.ColorDrawable) list.getBackground()).getColor());
    }

    @Test public void freeVersionThemeMapping() {
        // Free-version theme for each stored value 0 to 10; for example a stored "5" gives theme 4
        // unpaid and 5 paid.
        int[] free = {2, 2, 2, 2, 4, 4, 4, 7, 7, 7, 7};
        for (int paid = 0; paid < 2; paid++) {
            // The second pass sets the purchase before the activity is built.
            if (paid == 1) BillingHelper.setTestPurchase("escuappr");
            PrincipalActivity a = main();
            for (int t = 0; t <= 10; t++) {
                prefs(a).edit().putString("cla_ColorCasillas", "" + t).commit();
                a.applyPreferences();
                assertEquals(paid == 1 ? t : free[t], a.squareTheme);
                assertEquals("" + t, prefs(a).getString("cla_ColorCasillas", "")); // the choice is kept
                // Themes 7 and up use a board image of the same number; lower themes have none,
                // marked -1.
                assertEquals(a.squareTheme >= 7 ? a.squareTheme : -1, a.boardView.boardImage);
            }
        }
    }

    @Test public void textColourFollowsLuminance() {
        ColoresActivity c = Robolectric.buildActivity(ColoresActivity.class).setup().get();
        ListView rows = (ListView) c.findViewById(R.id.listview);
        Button b = new Button(c);
        // Background paired with the expected text colour: green gives black and red gives white,
        // while the greys 0x69 and 0x6C fall on either side of the switch point.
        int[][] cases = {{0xFF00FF00, Color.BLACK}, {0xFFFF0000, Color.WHITE}, {0xFF696969, Color.WHITE}, {0xFF6C6C6C, Color.BLACK}};
        for (int[] k : cases) {
            // The activity is rebuilt after each store so the new background is read.
            prefs(c).edit().putString("cla_ColorFondoPers", String.format("0x%08X", k[0])).commit();
            c = Robolectric.buildActivity(ColoresActivity.class).setup().get();
            rows = (ListView) c.findViewById(R.id.listview);
            TextView label = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.id_tvColorNombre);
            assertEquals(k[1], label.getCurrentTextColor());
            // paint applies the same light-or-dark rule to a button's text.
            DefaultColorClickListener.paint(b, k[0]);
            assertEquals(k[1], b.getCurrentTextColor());
        }
    }

    @Test public void updateButtonParsesHex() {
        ColoresActivity c = Robolectric.buildActivity(ColoresActivity.class).setup().get();
        ((CheckBox) c.findViewById(R.id.id_chkDialogoManual)).setChecked(true);
        ((ListView) c.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        AlertDialog hex = (AlertDialog) ShadowDialog.getLatestDialog();
        // The # and 0x prefixes are accepted and alpha is forced opaque (0x80 becomes 0xFF).
        // Unparsable or empty text keeps the previous colour, and "fff" is read as the number
        // 0xFFF.
        String[] in = {"#a0b0c0", "0x80112233", "zz", "", "fff"};
        int[] out = {0xFFA0B0C0, 0xFF112233, 0xFF112233, 0xFF112233, 0xFF000FFF};
        for (int i = 0; i < in.length; i++) {
            ((EditText) hex.findViewById(R.id.id_edCurrentColor)).setText(in[i]);
            hex.findViewById(R.id.id_btnActualizarCurrentColor).performClick();
            assertEquals(in[i], out[i], c.currentColor);
        }
    }

    @Test public void preferenceSummaries() {
        PreferenciasActivity s = Robolectric.buildActivity(PreferenciasActivity.class).setup().get();
        java.util.List<Preference> all = new java.util.ArrayList<Preference>();
        flatten(s.getPreferenceScreen(), all);
        int lists = 0;
        for (Preference p : all) {
            if (!(p instanceof ListPreference)) continue;
            ListPreference l = (ListPreference) p;
            CharSequence[] values = l.getEntryValues();
            // Choosing the last value must make the summary show the matching last entry, for
            // every list preference.
            l.setValue(values[values.length - 1].toString());
            assertEquals(l.getKey(), l.getEntries()[values.length - 1], l.getSummary());
            lists++;
        }
        // More than 30 lists must have been checked, so a screen walked only in part fails.
        assertTrue(lists > 30);
        ((ListPreference) s.findPreference("cla_ColorCasillas")).setValue("0");
        assertEquals("User-defined", s.findPreference("cla_ColorCasillas").getSummary());
        assertEquals(Build.MODEL, s.findPreference("cla_DeviceDef").getSummary());
        ((EditTextPreference) s.findPreference("cla_WhiteEloDef")).setText("2100");
        assertEquals("2100", s.findPreference("cla_WhiteEloDef").getSummary());
        ((EditTextPreference) s.findPreference("cla_WhiteEloDef")).setText("");
        assertEquals("-", s.findPreference("cla_WhiteEloDef").getSummary());
        ((EditTextPreference) s.findPreference("cla_EventDef")).setText("Open");
        assertEquals("Open", s.findPreference("cla_EventDef").getSummary());
    }

    /**
     * Depth-first pre-order: each group is added before its children, so groups appear in the list
     * too.
     */
    static void flatten(PreferenceGroup g, java.util.List<Preference> out) {
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            out.add(p);
            if (p instanceof PreferenceGroup) flatten((PreferenceGroup) p, out);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T collect(View v, Class<T> c, java.util.List<View> out) {
        if (c.isInstance(v)) {
            if (out == null) return (T) v;
            out.add(v);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = collect(((ViewGroup) v).getChildAt(i), c, out);
                if (r != null) return r;
            }
        return null;
    }
}
