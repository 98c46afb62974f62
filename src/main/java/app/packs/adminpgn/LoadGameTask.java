/*
 * Builds the game list of a PGN file off the UI thread. doInBackground reads the file in
 * activity.fileEncoding, splits it into games and parses each one with a single reused GameHeader.
 * When the filter is on, it skips the games that do not match. Each game kept is stored under its
 * 1-based position in the file, so a filtered list keeps the file's numbers. onPostExecute then
 * moves the tables and their copies into the activity on the UI thread, and either keeps the old
 * selection, shows the first game or shows the list.
 */
package app.packs.adminpgn;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Builds the game list of the open file (activity.currentFilePath) in the background: splits the
 * file into games, keeps those that pass the filter when it is on, and puts one entry per game
 * ("<number> White - Black\n<event, site, date>\n<result, ECO, round>") into the list.
 */
final class LoadGameTask extends AsyncTask<Void, Void, ArrayList<String>> {

    final PrincipalActivity activity;
    /** true: show the first game of the list once it is built (opening a file). */
    private final boolean showFirst;
    /** true: keep the selected game (same number) when the list is rebuilt. */
    boolean keepSelection;
    /**
     * Taken from the activity when the task is built, so changing currentFilePath later does not
     * affect a task that is already running.
     */
    private final String path;
    /**
     * Full text of the first game that is kept, shown when the first entry is opened.
     */
    private String firstGame = "";
    /**
     * Keyed by the Integer game number. comments and variations only store "1" as a marker, and
     * moves is a TreeMap, so it stays in game-number order.
     */
    private final HashMap headers = new HashMap();
    private final HashMap comments = new HashMap();
    private final HashMap variations = new HashMap();
    private final TreeMap moves = new TreeMap();

    LoadGameTask(PrincipalActivity activity) {
        this(activity, false);
    }

    LoadGameTask(PrincipalActivity activity, boolean showFirst) {
        this.activity = activity;
        this.showFirst = showFirst;
        this.path = activity.currentFilePath;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        ArrayList<String> entries = new ArrayList<String>();
        // With no path the list is empty, and onPostExecute shows the no-games message.
        if (path == null || path.equals("")) return entries;
        // readFile gives "" on any failure, which splits into no games.
        ArrayList<String> games = splitGames(readFile(path, activity.fileEncoding));
        GameHeader h = new GameHeader();
        for (int n = 0; n < games.size(); n++) {
            // AsyncTask does not run onPostExecute for a cancelled task, so a partial list is
            // never installed.
            if (isCancelled()) break;
            String movetext = h.parse(games.get(n));
            if (activity.filterEnabled && !matches(activity, h)) continue;
            // The key is the game's position in the file, not its row in the list, so numbers have
            // gaps when the filter skips games.
            Integer key = Integer.valueOf(n + 1);
            // Stores the raw tag lines of the game, not the parsed fields.
            headers.put(key, tagSection(games.get(n)));
            moves.put(key, movetext);
            // A '{' or ';' anywhere in the movetext marks the game as having comments.
            if (movetext.indexOf('{') >= 0 || movetext.indexOf(';') >= 0) comments.put(key, "1");
            if (movetext.indexOf('(') >= 0) variations.put(key, "1");
            // Set only for the first game kept, so it matches entries.get(0).
            if (entries.isEmpty()) firstGame = games.get(n);
            entries.add(buildEntry(n + 1, h));
        }
        return entries;
    }

    @Override
    protected void onPostExecute(ArrayList<String> entries) {
        // The selected number is read from the old list before that list is replaced.
        int keepNumber = -1;
        if (keepSelection && activity.selectedGameIndex >= 0 && activity.selectedGameIndex < activity.gameListAdapter.items.size())
            keepNumber = entryNumber(activity.gameListAdapter.items.get(activity.selectedGameIndex));
        // The adapter's own list is refilled in place rather than replaced.
        activity.gameListAdapter.items.clear();
        activity.gameListAdapter.items.addAll(entries);
        activity.headerTable = headers;
        activity.commentTable = comments;
        activity.variationTable = variations;
        activity.moveTable = moves;
        // The backups are separate map objects, so later puts into the current tables do not
        // change them.
        activity.headerTableBackup = (HashMap) headers.clone();
        activity.commentTableBackup = (HashMap) comments.clone();
        activity.variationTableBackup = (HashMap) variations.clone();
        activity.moveTableBackup = (TreeMap) moves.clone();
        // 2 marks a filtered list and 1 the full file.
        activity.listSource = activity.filterEnabled ? 2 : 1;
        activity.selectedGameIndex = -1;
        if (activity.filterEnabled) activity.filteredSelectedGame = -1;
        PartidasAdapter.setSelectedIndex(-1);
        activity.gameListAdapter.notifyDataSetChanged();
        activity.gameLoaded = !entries.isEmpty();
        if (entries.isEmpty()) {
            activity.showMessage(activity.getString(R.string.rec_lista_sin_partidas), true);
            return;
        }
        // If the kept number is still in the new list, that row is selected. Otherwise the code
        // falls through to the default choice.
        if (keepNumber > 0) {
            for (int i = 0; i < entries.size(); i++) {
                if (entryNumber(entries.get(i)) == keepNumber) {
                    activity.selectGame(i);
                    return;
                }
            }
        }
        // The first game is opened when a file is being opened, or when the filter is on and
        // filterOption is false. Otherwise the list is shown.
        if (showFirst || (activity.filterEnabled && !activity.filterOption)) {
            int number = entryNumber(entries.get(0));
            activity.selectedGameIndex = 0;
            // The number goes to filteredSelectedGame for a filtered list and to
            // selectedGameNumber for the full list.
            if (activity.listSource == 2) activity.filteredSelectedGame = number;
            else activity.selectedGameNumber = number;
            PartidasAdapter.setSelectedIndex(0);
            activity.gameListAdapter.notifyDataSetChanged();
            activity.showGameText(firstGame);
        } else {
            activity.showGameList();
        }
    }

    /** The tag lines at the start of a game. */
    static String tagSection(String game) {
        StringBuilder s = new StringBuilder();
        // Takes trimmed tag lines from the top of the game, skips blank lines and stops at the
        // first line that is not a tag.
        for (String line : game.split("\r\n|\n|\r")) {
            String t = line.trim();
            if (t.equals("")) continue;
            if (!GameHeader.TAG.matcher(t).matches()) break;
            s.append(t).append("\r\n");
        }
        return s.toString();
    }

    /** The game number: the first word of the entry's first line. */
    static int entryNumber(String entry) {
        try {
            // "12 White - Black\n..." gives 12. Text that cannot be parsed, including an empty
            // entry, gives -1.
            return Integer.parseInt(entry.split("\n")[0].split(" ")[0].trim());
        } catch (Exception e) {
            return -1;
        }
    }

    static String orUnknown(String s) {
        // A null or blank value shows as "?".
        return s == null || s.trim().equals("") ? "?" : s.trim();
    }

    /** "<n> White - Black\nEvent, Site, Date\nResult  ECO  Round" (three non-empty lines). */
    static String buildEntry(int n, GameHeader h) {
        String line1 = n + " " + orUnknown(h.white) + " - " + orUnknown(h.black);
        String line2 = orUnknown(h.event) + ", " + orUnknown(h.site) + ", " + orUnknown(h.date);
        String line3 = orUnknown(h.result);
        // For example, result 1-0, ECO B90 and round 5 give "1-0  B90  (5)". A blank ECO is left
        // out, and a round that is blank or "?" is left out.
        if (!h.eco.trim().equals("")) line3 += "  " + h.eco.trim();
        if (!h.round.trim().equals("") && !h.round.trim().equals("?")) line3 += "  (" + h.round.trim() + ")";
        return line1 + "\n" + line2 + "\n" + line3;
    }

    static boolean contains(String value, String filter) {
        // A blank filter matches everything. Otherwise the test is a case-insensitive substring
        // match, and a null value fails it.
        if (filter == null || filter.trim().equals("")) return true;
        return value != null && value.toLowerCase().contains(filter.trim().toLowerCase());
    }

    /** The list filter: "" fields match anything; names, event and site by substring. */
    static boolean matches(PrincipalActivity a, GameHeader h) {
        if (!contains(h.white, a.filterWhite)) return false;
        if (!contains(h.black, a.filterBlack)) return false;
        if (!contains(h.event, a.filterEvent)) return false;
        if (!contains(h.site, a.filterSite)) return false;
        if (!contains(h.date, a.filterDate)) return false;
        // Prefix test on the upper-cased ECO against the trimmed filter, so the filter B9 matches
        // B90.
        if (a.filterEco != null && !a.filterEco.trim().equals("") && !h.eco.toUpperCase().startsWith(a.filterEco.trim())) return false;
        if (a.filterRoundNumber > 0) {
            // Keeps the leading digits, so "3.1" becomes 3. A round with no leading digits, such
            // as "?", stays as it is, fails to parse and excludes the game.
            String digits = h.round.trim().replaceAll("^([0-9]+).*$", "$1");
            int r;
            try {
                r = Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                return false;
            }
            if (r != a.filterRoundNumber) return false;
        } else if (a.filterRound != null && !a.filterRound.trim().equals("") && !h.round.trim().startsWith(a.filterRound.trim())) {
            return false;
        }
        // The result must equal the filter exactly after trimming the game's value.
        if (a.filterResult != null && !a.filterResult.equals("") && !h.result.trim().equals(a.filterResult)) return false;
        return true;
    }

    /** The whole file decoded with the given charset (UTF-8 if unknown), "" when unreadable. */
    static String readFile(String path, String encoding) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            String cs = (encoding == null || encoding.equals("")) ? "UTF-8" : encoding;
            String text;
            try {
                // An unknown charset name falls back to UTF-8.
                text = new String(out.toByteArray(), cs);
            } catch (Exception e) {
                text = new String(out.toByteArray(), "UTF-8");
            }
            // Drops a leading byte order mark, so it is not taken as the start of the first tag
            // line.
            if (text.length() > 0 && text.charAt(0) == '\uFEFF') text = text.substring(1);
            return text;
        } catch (Exception e) {
            return "";
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Splits PGN text into games. A game starts at a tag line that follows movetext (outside
     * a comment), or at a second [Event tag.
     */
    static ArrayList<String> splitGames(String text) {
        ArrayList<String> games = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        // inMoves means a non-tag line has been seen since the current game began. hasEvent means
        // the current game already has an Event tag.
        boolean inMoves = false;
        boolean hasEvent = false;
        int braces = 0;
        for (String line : text.split("\r\n|\n|\r")) {
            String t = line.trim();
            // Lines are only taken as tags when outside a { } comment, so a tag-like line inside a
            // multi-line comment stays in the current game.
            boolean tag = braces == 0 && GameHeader.TAG.matcher(t).matches();
            // substring(1) drops the '['. "[ event ..." also counts, because of the trim and the
            // lower-casing.
            boolean event = tag && t.substring(1).trim().toLowerCase().startsWith("event ");
            // A new game starts at a tag that follows movetext, or at a second Event tag, which
            // covers a game that has tags but no moves.
            if (tag && (inMoves || (event && hasEvent))) {
                // A chunk that holds only blank lines is not added as a game.
                if (!cur.toString().trim().equals("")) games.add(cur.toString());
                cur.setLength(0);
                inMoves = false;
                hasEvent = false;
            }
            if (event) hasEvent = true;
            if (!tag && !t.equals("")) {
                // Lines starting with '%' outside a comment are dropped, because the continue
                // skips the append below.
                if (braces == 0 && t.startsWith("%")) continue;
                inMoves = true;
                // Tracks the depth of { } nesting. A ';' outside braces starts a comment that runs
                // to the end of the line, so braces after it are ignored; in "e4 ; note {" the
                // depth stays 0.
                for (int i = 0; i < t.length(); i++) {
                    char c = t.charAt(i);
                    if (c == '{') braces++;
                    else if (c == '}' && braces > 0) braces--;
                    else if (c == ';' && braces == 0) break;
                }
            }
            // The original, untrimmed line is kept and followed by \r\n.
            cur.append(line).append("\r\n");
        }
        if (!cur.toString().trim().equals("")) games.add(cur.toString());
        return games;
    }
}
