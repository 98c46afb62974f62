/*
 * Keeps a game's PGN tags in one String field per known tag, and every read or write goes through
 * get and set, which dispatch on the spelling in KEYS. parse fills the fields from the top of a
 * game's text and returns the rest of the text. putExtras and readExtras carry the same fields
 * through an Intent under keys built by extraKey. tagLine writes a value back out as an escaped
 * tag line.
 */
package app.packs.adminpgn;

import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PGN tags of the game on screen (PrincipalActivity.gameHeader). "" marks a tag not set.
 * Tags outside the known set are kept, as PGN tag lines, in otherTags. The same keys carry the
 * tags to EtiquetasActivity and back (putExtras / readExtras).
 */
final class GameHeader {

    /**
     * The order of KEYS sets the order used by clear, putExtras and readExtras. canonical only
     * returns entries from this array, so a new tag needs an entry here and a case in both get and
     * set.
     */
    static final String[] KEYS = { "Event", "Site", "Date", "Round", "White", "Black", "Result",
            "ECO", "Opening", "Variation", "WhiteElo", "BlackElo", "PlyCount", "EventDate",
            "TimeControl", "Termination", "TerminationDetails", "Annotator", "Device",
            "WhiteType", "BlackType", "SetUp", "FEN" };

    /**
     * Group 1 is the tag name and group 2 is everything between the quotes. The greedy (.*) takes
     * up to the last quote before "]", so [Round "3.1"] gives Round and 3.1, and a value that
     * holds escaped quotes still matches.
     */
    static final Pattern TAG = Pattern.compile("^\\s*\\[\\s*([A-Za-z0-9_]+)\\s+\"(.*)\"\\s*\\]\\s*$");

    String event = "";
    String site = "";
    String date = "";
    String round = "";
    String white = "";
    String black = "";
    String result = "";
    String eco = "";
    String opening = "";
    String variation = "";
    String whiteElo = "";
    String blackElo = "";
    String plyCount = "";
    String eventDate = "";
    String timeControl = "";
    String termination = "";
    String terminationDetails = "";
    String annotator = "";
    String device = "";
    String whiteType = "";
    String blackType = "";
    String setUp = "";
    String fen = "";
    /**
     * Holds whole trimmed tag lines, each ending in \r\n, with their escaping left as it was, for
     * example [Foo "bar"]\r\n.
     */
    String otherTags = "";

    void clear() {
        // Goes through set, so every known field becomes "" by the same path that parse uses.
        for (String k : KEYS) set(k, "");
        otherTags = "";
    }

    /**
     * Needs the exact spelling from KEYS. Unlike set, "eco" or any unknown name returns null here.
     */
    String get(String tag) {
        switch (tag) {
            case "Event": return event;
            case "Site": return site;
            case "Date": return date;
            case "Round": return round;
            case "White": return white;
            case "Black": return black;
            case "Result": return result;
            case "ECO": return eco;
            case "Opening": return opening;
            case "Variation": return variation;
            case "WhiteElo": return whiteElo;
            case "BlackElo": return blackElo;
            case "PlyCount": return plyCount;
            case "EventDate": return eventDate;
            case "TimeControl": return timeControl;
            case "Termination": return termination;
            case "TerminationDetails": return terminationDetails;
            case "Annotator": return annotator;
            case "Device": return device;
            case "WhiteType": return whiteType;
            case "BlackType": return blackType;
            case "SetUp": return setUp;
            case "FEN": return fen;
            default: return null;
        }
    }

    /** Sets a known tag (case-insensitive name) and returns true, or returns false for others. */
    boolean set(String tag, String value) {
        // A null value is stored as "", so set never leaves a field null.
        if (value == null) value = "";
        // Lets any case of a known name through, for example "whiteelo" becomes "WhiteElo".
        // Unknown names give null and return false, and parse then keeps that line in otherTags.
        String k = canonical(tag);
        if (k == null) return false;
        switch (k) {
            case "Event": event = value; break;
            case "Site": site = value; break;
            case "Date": date = value; break;
            case "Round": round = value; break;
            case "White": white = value; break;
            case "Black": black = value; break;
            case "Result": result = value; break;
            case "ECO": eco = value; break;
            case "Opening": opening = value; break;
            case "Variation": variation = value; break;
            case "WhiteElo": whiteElo = value; break;
            case "BlackElo": blackElo = value; break;
            case "PlyCount": plyCount = value; break;
            case "EventDate": eventDate = value; break;
            case "TimeControl": timeControl = value; break;
            case "Termination": termination = value; break;
            case "TerminationDetails": terminationDetails = value; break;
            case "Annotator": annotator = value; break;
            case "Device": device = value; break;
            case "WhiteType": whiteType = value; break;
            case "BlackType": blackType = value; break;
            case "SetUp": setUp = value; break;
            case "FEN": fen = value; break;
            default: return false;
        }
        return true;
    }

    static String canonical(String tag) {
        // Linear, case-insensitive search over the 23 keys that returns the first match. A null
        // tag matches nothing and gives null.
        for (String k : KEYS) if (k.equalsIgnoreCase(tag)) return k;
        return null;
    }

    /**
     * Reads the tag section of a PGN game: clears every tag, then sets the ones found. Returns
     * the text after the tags (the movetext).
     */
    String parse(String pgn) {
        // Clearing comes first because one instance is reused for every game of a file, and tags
        // from the previous game must not carry over.
        clear();
        // A null game leaves every tag empty and has no movetext.
        if (pgn == null) return "";
        StringBuilder other = new StringBuilder();
        // Handles CRLF, LF and CR line ends. The limit of -1 keeps trailing empty strings.
        String[] lines = pgn.split("\r\n|\n|\r", -1);
        int i = 0;
        for (; i < lines.length; i++) {
            String l = lines[i];
            // Blank lines before or between the tag lines do not end the tag section.
            if (l.trim().equals("")) {
                continue;
            }
            Matcher m = TAG.matcher(l);
            // The first non-blank line that is not a tag ends the header. i stays on that line, so
            // the second loop starts the movetext with it.
            if (!m.matches()) break;
            // Turns \" back into " and \\ back into \, the reverse of the escaping in tagLine; for
            // example a\"b becomes a"b.
            String value = m.group(2).replace("\\\"", "\"").replace("\\\\", "\\");
            // Tags that are not in KEYS are kept verbatim, trimmed, one per line.
            if (!set(m.group(1), value)) other.append(l.trim()).append("\r\n");
        }
        otherTags = other.toString();
        StringBuilder moves = new StringBuilder();
        // The movetext lines are joined again with \n, whatever line ends the input used, and the
        // whole text is then trimmed.
        for (; i < lines.length; i++) {
            if (moves.length() > 0) moves.append("\n");
            moves.append(lines[i]);
        }
        return moves.toString().trim();
    }

    static String extraKey(String tag) {
        // ECO is the one key with a different spelling ("cla_Eco"). Every other tag maps to "cla_"
        // + tag, for example cla_WhiteElo.
        if (tag.equals("ECO")) return "cla_Eco";
        return "cla_" + tag;
    }

    /** Puts every tag into the intent as cla_Event, cla_Site, ... cla_Eco, ..., cla_OtherTags. */
    void putExtras(Intent intent) {
        // Every known tag is put, even when it is "", so the receiver gets all 23 keys plus
        // cla_OtherTags.
        for (String k : KEYS) intent.putExtra(extraKey(k), get(k));
        intent.putExtra("cla_OtherTags", otherTags);
    }

    /** Reads back the tags that putExtras (or EtiquetasActivity's result) carries. */
    void readExtras(Intent intent) {
        for (String k : KEYS) {
            String v = intent.getStringExtra(extraKey(k));
            // An absent extra leaves the current value as it is, so readExtras only overwrites and
            // never clears.
            if (v != null) set(k, v);
        }
        String o = intent.getStringExtra("cla_OtherTags");
        if (o != null) otherTags = o;
    }

    static String tagLine(String tag, String value) {
        // The backslash is escaped before the quote, so the backslash added in front of a quote is
        // not doubled again. For example a"b becomes [X "a\"b"]\r\n.
        return "[" + tag + " \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]\r\n";
    }
}
