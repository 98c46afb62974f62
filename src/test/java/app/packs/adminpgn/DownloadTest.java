/*
 * Tests for opening PGN files over HTTP. A local HttpServer serves the current body and counts
 * requests, while each test drives the URL dialog, reload and live following through the activity
 * menus. They then check the game list, the saved copy, the request count and the error toasts.
 * PgnTest supplies the activity, menu helpers and sample games.
 */
package app.packs.adminpgn;

import static org.junit.Assert.*;
import static app.packs.adminpgn.PgnTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Downloads from a server the test starts on the loopback address; the URL is typed in the dialog. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    final PgnTest p = new PgnTest();
    HttpServer server;
    /**
     * Volatile because the handler reads body and bumps hits on the server's thread while the test
     * thread changes and reads them.
     */
    volatile String body = G1 + G3;
    volatile int hits;

    @Before
    public void up() throws Exception {
        p.start();
        // Port 0 lets the system pick a free port, read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            hits++;
            byte[] b = body.getBytes("UTF-8");
            boolean found = !x.getRequestURI().getPath().endsWith("missing.pgn");
            // A length of -1 sends no body, so any path ending in missing.pgn gets an empty 404.
            x.sendResponseHeaders(found ? 200 : 404, found ? b.length : -1);
            if (found) x.getResponseBody().write(b);
            x.close();
        });
        server.start();
    }

    @After
    public void down() {
        server.stop(0);
    }

    String url(String name) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    void openUrl(String url, boolean live) {
        // Menu 2, item 4 opens the URL dialog; its fields are found by hint and label text, and
        // idling lets the download finish.
        p.menu(2, 4);
        ((EditText) find(dialog(), "http://.../file.pgn")).setText(url);
        ((CheckBox) find(dialog(), p.a.getString(R.string.pgn_directo))).setChecked(live);
        find(dialog(), "OK").performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void live(int periods) {
        // Advances fake time by whole refresh periods so pending live refreshes run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(p.a.liveRefreshSeconds * periods));
    }

    @Test
    public void openUrlListsAndShows() throws Exception {
        openUrl(url("games.pgn"), false);
        assertEquals(2, p.a.gameListAdapter.items.size());
        assertEquals(T1, p.title());
        assertEquals(body, read(p.a.pgnDirectory + "/games.pgn"));
    }

    @Test
    public void downloadsGoToTheFolderOfTheNewPgnFile() throws Exception {
        File club = new File(p.a.pgnDirectory, "club");
        club.mkdirs();
        p.menu(2, 1);
        Intent req = p.started();
        ExplorerActivity e = screen(ExplorerActivity.class, req);
        shadowOf((ListView) e.findViewById(R.id.id_lvExplorer)).performItemClick(e.names.indexOf("club/"));
        e.nameField.setText("mine");
        e.okButton.performClick();
        // After the explorer returns with the club folder and a new name, confirming makes later
        // downloads land beside that file.
        p.back(e, req);
        press(AlertDialog.BUTTON_POSITIVE);
        openUrl(url("games.pgn"), false);
        assertEquals(body, read(club + "/games.pgn"));
    }

    @Test
    public void reloadFromTheWeb() {
        body = G3;
        openUrl(url("live.pgn"), false);
        // The reload shows e6 only if menu 2, item 2 fetched again, making two requests.
        body = G3.replace("2. c4", "2. c4 e6");
        p.menu(2, 2);
        assertEquals(2, hits);
        assertTrue(p.a.movesText.contains("c4 e6"));
    }

    @Test
    public void liveFollowOnAndOff() {
        body = G3;
        openUrl(url("live.pgn"), true);
        assertEquals(T3, p.title());
        body = G3.replace("2. c4", "2. c4 e6");
        live(1);
        assertEquals(2, hits);
        assertTrue(p.a.movesText.contains("c4 e6"));
        // Menu 3, item 7 turns live following off, and no request comes in three periods; turning
        // it on fetches at once, the third request.
        p.menu(3, 7);
        live(3);
        assertEquals(2, hits);
        p.menu(3, 7);
        assertEquals(3, hits);
    }

    @Test
    public void viewIntentOfAnHttpLink() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url("games.pgn")));
        p.a = Robolectric.buildActivity(PrincipalActivity.class, view).setup().get();
        idle();
        find(dialog(), "OK").performClick();
        idle();
        assertEquals(T1, p.title());
    }

    @Test
    public void errorsLeaveTheGame() throws Exception {
        p.open("g2.pgn", G2);
        // The same body under a .txt name is refused as not PGN.
        openUrl(url("games.txt"), false);
        p.said(R.string.rec_pgn_no_valido);
        openUrl(url("missing.pgn"), false);
        assertEquals("Download error: Server returned HTTP 404 Not Found", toast());
        // A stopped server refuses the connection, and with no active network the activity reports
        // offline; the game opened first stays shown throughout.
        server.stop(0);
        openUrl(url("games.pgn"), false);
        assertTrue(toast().startsWith("Download error: java.net.ConnectException"));
        shadowOf(p.a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openUrl(url("games.pgn"), false);
        assertEquals("Connection Offline", toast());
        assertEquals(T2, p.title());
    }
}
