/*
 * Checks SearchTable against the Polyglot opening-book format. hash must turn a FEN into the
 * 64-bit key given for each test position, and lookup must read that position's entries from the
 * small book file. moveText renders each slot's move, and the slot's score is read straight from
 * it. The two tests share no state, and each lookup opens the book file again.
 */
package app.packs.adminpgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import org.junit.Test;

/**
 * Polyglot key computation (test keys of the Polyglot book format description) and entry lookup
 * in src/test/resources/mini.bin, made with Debian's polyglot (make-book -min-game 1).
 */
public class SearchTableTest {
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    @Test
    public void keysMatchPolyglotTestData() {
        // The cases follow one short line of play, so the key must change with the side to move,
        // with castling rights lost on king moves and with en passant squares. In the Polyglot
        // format, e3 and d6 have no enemy pawn beside them and leave the key unchanged, while f6
        // and c3 can be captured and do change it.
        String[][] cases = {
            {START, "463b96181691fc9c"},
            {"rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", "823c9b50fd114196"},
            {"rnbqkbnr/ppp1pppp/8/3p4/4P3/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 2", "0756b94461c50fb0"},
            {"rnbqkbnr/ppp1pppp/8/3pP3/8/8/PPPP1PPP/RNBQKBNR b KQkq - 0 2", "662fafb965db29d4"},
            {"rnbqkbnr/ppp1p1pp/8/3pPp2/8/8/PPPP1PPP/RNBQKBNR w KQkq f6 0 3", "22a48b5a8e47ff78"},
            {"rnbqkbnr/ppp1p1pp/8/3pPp2/8/8/PPPPKPPP/RNBQ1BNR b kq - 0 3", "652a607ca3f242c1"},
            {"rnbq1bnr/ppp1pkpp/8/3pPp2/8/8/PPPPKPPP/RNBQ1BNR w - - 0 4", "00fdd303c946bdd9"},
            {"rnbqkbnr/p1pppppp/8/8/PpP4P/8/1P1PPPP1/RNBQKBNR b KQkq c3 0 3", "3c8123ea7b067637"},
            {"rnbqkbnr/p1pppppp/8/8/P6P/R1p5/1P1PPPP1/1NBQKBNR b Kkq - 0 4", "5c3f9b829b279560"},
        };
        for (String[] c : cases)
            assertEquals(c[0], c[1], String.format("%016x", SearchTable.hash(c[0])));
    }

    /**
     * Opens the book again on every call and renders each slot as from and to squares, then a
     * colon and its score, in the order lookup returns them.
     */
    private static ArrayList<String> moves(String fen) {
        ArrayList<String> out = new ArrayList<String>();
        for (SearchSlot s : new SearchTable(new File("src/test/resources/mini.bin")).lookup(fen))
            out.add(SearchTable.moveText(s) + ":" + s.score);
        return out;
    }

    @Test
    public void looksUpBookEntries() {
        // White's moves of five games (1.e4 e5 2.Nf3 Nc6 3.Bb5 Nf6 4.O-O, 1.e4 c5 2.Nf3, 1.d4 d5
        // 2.c4, 1.e4 Nf6 2.e5 d5 3.exd6, 1.e4 e5 2.Nf3 Nc6 3.Bb5): highest weight first.
        assertEquals("[e2e4:7, d2d4:2]", moves(START).toString());
        assertEquals("[c7c5:1]", moves("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1").toString());
        // Castling, stored as king takes rook (e1h1), comes back as the king's move.
        assertEquals("[e1g1:2]", moves("r1bqkb1r/pppp1ppp/2n2n2/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R w KQkq - 4 4").toString());
        // A capturable en passant square is part of the key.
        assertEquals("[e5d6:2]", moves("rnbqkb1r/ppp1pppp/5n2/3pP3/8/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 3").toString());
        // A position with bare kings is not in the book, so lookup must give an empty result; the
        // loop in moves would fail on null.
        assertTrue(moves("8/8/8/4k3/8/8/8/4K3 w - - 0 1").isEmpty());
    }
}
