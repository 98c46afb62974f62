/*
 * Drives the settings screen as a user would. A menu click opens PreferenciasActivity, a
 * preference is changed there, and a cancelled result with no data is sent back to the main
 * activity, which must then show the stored value. Each test checks one setting's visible effect
 * on a PrincipalActivity built by ColoursTest.main: default tags, button rows, move colours,
 * live-move sound, language or the storage-permission answer. settings and back are static so
 * other tests can reuse the open, change and return sequence.
 */
package app.packs.adminpgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Each setting stored as the settings screen stores it, seen on the main screen on return (or at start). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own main activity.
     */
    PrincipalActivity a = ColoursTest.main();

    @After
    public void quitEngines() {
        // Runs after every test, so engines a test loaded do not outlive it.
        a.releaseEngines();
    }

    static PreferenciasActivity settings(PrincipalActivity a) {
        // Clicks menu entry 10 with no dialog given; ColoursTest.next must then find a started
        // PreferenciasActivity, with 1000 passed as its limit.
        new MenuClickListener(a).onClick(null, 10);
        return ColoursTest.next(a, PreferenciasActivity.class, 1000);
    }

    static void back(PrincipalActivity a) {
        // The return carries only RESULT_CANCELED and no data, so the main activity has to read
        // changed settings from storage, not from the result.
        shadowOf(a).receiveResult(new Intent(a, PreferenciasActivity.class), Activity.RESULT_CANCELED, null);
    }

    void set(String key, String value) {
        PreferenciasActivity s = settings(a);
        // List preferences take their value through setValue and text ones through setText; any
        // other preference type fails the cast.
        if (s.findPreference(key) instanceof ListPreference) ((ListPreference) s.findPreference(key)).setValue(value);
        else ((EditTextPreference) s.findPreference(key)).setText(value);
        back(a);
    }

    int colourOf(String move) {
        // Only the first occurrence of the move text is checked, so it must not appear earlier
        // inside another move, and a colour span must cover its first character.
        Spanned sp = (Spanned) a.movesTextView.getText();
        int i = sp.toString().indexOf(move);
        return sp.getSpans(i, i + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void defaultTagsStartNewGames() {
        set("cla_EventDef", "Club");
        set("cla_WhiteDef", "Me");
        set("cla_BlackTypeDef", "2");
        // Picks entry 1 of the new-game menu. The headers must carry the chosen defaults, Site as
        // "?", White as human, value 2 of BlackType as program and the device model, and must
        // leave out Annotator.
        PrincipalActivity.showNewGameMenu(a);
        EngineTest.pick(1);
        String tags = a.getGameHeaders();
        assertTrue(tags, tags.contains("[Event \"Club\"]") && tags.contains("[Site \"?\"]") && tags.contains("[White \"Me\"]")
                && tags.contains("[WhiteType \"human\"]") && tags.contains("[BlackType \"program\"]")
                && tags.contains("[Device \"" + Build.MODEL + "\"]") && !tags.contains("Annotator"));
        // A main activity built afterwards must show the same headers, so they outlast the
        // activity that set them.
        assertEquals(tags, ColoursTest.main().getGameHeaders());
    }

    @Test
    public void buttonRowsShowAsChosen() {
        // For cla_SeleccionarBotones, the navigation bar shows for 1 and 2, the button bar only
        // for 2, and neither shows for 3.
        for (int v = 1; v <= 3; v++) {
            set("cla_SeleccionarBotones", "" + v);
            // Each value is checked right after the return, again after jumping to the end with
            // ">>", and again after leaving the board editor with OK, so the chosen rows must
            // survive both actions.
            for (int step = 0; step < 3; step++) {
                if (step == 1) ((ViewGroup) a.navigationBar).getChildAt(4).performClick(); // ">>"
                if (step == 2) { // the board editor on the standard position, left with OK
                    BoardTest.menu(a, 0, 0, 1);
                    a.onBackPressed();
                    BoardTest.button(DialogInterface.BUTTON_POSITIVE);
                }
                assertEquals(v != 3, a.navigationBar.isShown());
                assertEquals(v == 2, a.buttonBar.isShown());
            }
        }
    }

    @Test
    public void evaluatedMovesTakeTheRatingColours() throws Exception {
        set("cla_NivelEvaluarPosicion", "2");
        set("cla_ValoracionJugadaBlunder", "4");
        // After analysis, White's g4 must take the rating colour 0xFF0080CC, while Black's e5
        // keeps movesColor.
        a.loadGame("1. f3 e5 2. g4 Nc6 *", true, false);
        EngineTest e = new EngineTest();
        e.a = a;
        e.load(1, "Stockfish");
        // The engine button opens a dialog whose neutral button starts the analysis; waitFor polls
        // until autoAnalysis is false again and must succeed.
        EngineTest.find(a.controlsPanel, Button.class, a.getString(R.string.rec_boton_motor)).performClick();
        EngineTest.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(EngineTest.waitFor(() -> !a.autoAnalysis));
        assertEquals(0xFF0080CC, colourOf("g4"));
        assertEquals(a.movesColor, colourOf("e5"));
        set("cla_ColorValoracionJugadas", "2");
        // Value 2 of cla_ColorValoracionJugadas turns the rating colour off, so g4 returns to
        // movesColor without a new analysis.
        assertEquals(a.movesColor, colourOf("g4"));
    }

    @Test
    public void openingAndMoveTextColours() {
        a.loadGame("1. e4 c5 2. Nf3 Nc6 *", true, false);
        // With the defaults, c5 takes 0xFFCC8800 while Nf3 keeps movesColor.
        assertEquals(0xFFCC8800, colourOf("c5"));
        assertEquals(a.movesColor, colourOf("Nf3"));
        // The custom colour goes straight into the shared preferences as a hex string with a 0x
        // prefix; only the two list settings that select it go through the screen.
        ColoursTest.prefs(a).edit().putString("cla_ColorJugadasPrincipalPers", "0xFF123456").commit();
        set("cla_ColorAperturaBloqueJugadas", "2");
        set("cla_ColoresBloqueJugadas", "2");
        // After both lists are set to 2, the opening move c5 and the plain move Nf3 both take the
        // custom colour.
        assertEquals(0xFF123456, colourOf("c5"));
        assertEquals(0xFF123456, colourOf("Nf3"));
    }

    @Test
    public void newLiveMoveSounds() throws Exception {
        // DownloadTest sets up its own activity and server, and the finally block tears them down
        // even when an assertion fails.
        DownloadTest d = new DownloadTest();
        d.up();
        try {
            d.body = PgnTest.G3;
            d.openUrl(d.url("live.pgn"), true);
            // The refreshed body adds the single move e6, so the live update must play exactly one
            // tone.
            d.body = PgnTest.G3.replace("2. c4", "2. c4 e6");
            d.live(1);
            assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
            // The setting is changed on the download test's activity, where the live game runs,
            // not on a.
            PreferenciasActivity s = settings(d.p.a);
            ((CheckBoxPreference) s.findPreference("cla_SonidoJugadaNuevaDirecto")).setChecked(false);
            back(d.p.a);
            // With the sound box unchecked, the next update must still add Nc3, while the
            // cumulative tone count stays at 1.
            d.body = PgnTest.G3.replace("2. c4", "2. c4 e6 3. Nc3");
            d.live(1);
            assertTrue(d.p.a.movesText.contains("Nc3"));
            assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        } finally {
            d.down();
        }
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageSetsTheLocale() {
        // Under the fr qualifier the language list offers two entries and the activity starts in
        // French. Value 2 switches it to English and value 1 back to French, each applied on
        // return, and a new activity also starts in English.
        assertEquals(2, ((ListPreference) settings(a).findPreference("cla_Lenguajes")).getEntries().length);
        assertEquals("fr", a.getResources().getConfiguration().locale.getLanguage());
        set("cla_Lenguajes", "2");
        assertEquals("en", a.getResources().getConfiguration().locale.getLanguage());
        assertEquals("en", ColoursTest.main().getResources().getConfiguration().locale.getLanguage());
        set("cla_Lenguajes", "1");
        assertEquals("fr", a.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void storagePermissionAnswers() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "AdminPgn");
        // File.delete removes only an empty folder, so PGN and FEN go first. A plain file then
        // takes the folder's name, so the storage folder cannot exist and the new activity must
        // ask for permission.
        for (File f : new File[] {new File(root, "PGN"), new File(root, "FEN"), root}) f.delete();
        assertTrue(root.createNewFile());
        PrincipalActivity b = ColoursTest.main();
        // At start the activity shows a dialog with the permission rationale, and its positive
        // button requests the permission.
        assertEquals(b.getString(R.string.rec_permiso_almacenamiento), shadowOf(EngineTest.last()).getMessage());
        EngineTest.press(DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(b).getLastRequestedPermission().requestedPermissions;
        // A denial shows the same text as a toast.
        b.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(b.getString(R.string.rec_permiso_almacenamiento), ShadowToast.getTextOfLatestToast());
        // The blocking file is removed first, so a later grant can create the PGN folder as a
        // directory.
        root.delete();
        b.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(b.pgnDirectory.isDirectory());
    }
}
