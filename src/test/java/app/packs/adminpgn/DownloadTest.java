package app.packs.adminpgn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Downloads from a server the test starts on the loopback address; the URL is typed in the dialog. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    final PgnTest p = new PgnTest();
    HttpServer server;
    volatile String body = PgnTest.G1 + PgnTest.G3;
    volatile int hits;

    @Before
    public void up() throws Exception {
        p.start();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            hits++;
            byte[] b = body.getBytes("UTF-8");
            boolean found = !x.getRequestURI().getPath().endsWith("missing.pgn");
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
        p.menu(2, 4);
        ((EditText) PgnTest.find(PgnTest.dialog(), "http://.../file.pgn")).setText(url);
        ((CheckBox) PgnTest.find(PgnTest.dialog(), p.a.getString(R.string.pgn_directo))).setChecked(live);
        PgnTest.find(PgnTest.dialog(), "OK").performClick();
        PgnTest.idle();
    }

    @Test
    public void openUrlDownloadsListsAndShowsTheGames() throws Exception {
        openUrl(url("games.pgn"), false);
        assertEquals(2, p.a.gameListAdapter.items.size());
        assertEquals(PgnTest.T1, p.title());
        assertEquals(body, PgnTest.read(p.a.pgnDirectory + "/games.pgn"));
    }

    @Test
    public void reloadDownloadsTheFileAgainWithItsNewMoves() {
        body = PgnTest.G3;
        openUrl(url("live.pgn"), false);
        body = PgnTest.G3.replace("2. c4", "2. c4 e6");
        p.menu(2, 2);
        assertEquals(2, hits);
        assertTrue(p.a.movesText.contains("c4 e6"));
    }

    @Test
    public void liveFollowDownloadsAtTheIntervalUntilSwitchedOff() {
        body = PgnTest.G3;
        openUrl(url("live.pgn"), true);
        assertEquals(PgnTest.T3, p.title());
        body = PgnTest.G3.replace("2. c4", "2. c4 e6");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(p.a.liveRefreshSeconds));
        assertEquals(2, hits);
        assertTrue(p.a.movesText.contains("c4 e6"));
        p.menu(3, 7);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(p.a.liveRefreshSeconds * 3));
        assertEquals(2, hits);
        p.menu(3, 7);
        assertEquals(3, hits);
    }

    @Test
    public void viewIntentOfAnHttpLinkOpensTheUrlDialogWithIt() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url("games.pgn")));
        p.a = Robolectric.buildActivity(PrincipalActivity.class, view).setup().get();
        PgnTest.idle();
        PgnTest.find(PgnTest.dialog(), "OK").performClick();
        PgnTest.idle();
        assertEquals(PgnTest.T1, p.title());
    }

    @Test
    public void badNamesMissingFilesNoServerAndOfflineLeaveTheGame() throws Exception {
        p.open("g2.pgn", PgnTest.G2);
        openUrl(url("games.txt"), false);
        p.said(R.string.rec_pgn_no_valido);
        openUrl(url("missing.pgn"), false);
        assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        server.stop(0);
        openUrl(url("games.pgn"), false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error: java.net.ConnectException"));
        shadowOf(p.a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openUrl(url("games.pgn"), false);
        assertEquals("Connection Offline", ShadowToast.getTextOfLatestToast());
        assertEquals(PgnTest.T2, p.title());
    }
}
