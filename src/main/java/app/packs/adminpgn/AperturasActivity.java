/*
 * Loads the openings asset into rows of "description|flag|moves" and marks a row favourite when
 * its description is in the incoming favourites extra. It then shows the rows in a ListView
 * through VariantesAdapter. A tap on a row records its description and moves, then finishes.
 * finish always builds the result, so leaving with Back also returns the current favourites, and
 * only a tap adds the moves and name. toPgn turns a returned name and moves into new game text.
 */
package app.packs.adminpgn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Openings screen (file menu "Aperturas", request 2200). Lists the openings of the asset
 * aperturas.txt ("ECO name|moves" a line) with a favourite mark per row. A tap on a row returns
 * its moves; the favourites always come back in cla_sVarFavoritas (descriptions joined by ";").
 */
public class AperturasActivity extends Activity implements AdapterView.OnItemClickListener {
    static final String EXTRA_FAVORITES = "cla_sVarFavoritas";
    static final String EXTRA_MOVES = "cla_sJugadas";
    static final String EXTRA_NAME = "cla_sApertura";
    static final String OPENINGS_ASSET = "aperturas.txt";

    // Rows "description|flag|moves" as VariantesAdapter and ToggleItemListener read them; flag "1" = favourite.
    ArrayList items = new ArrayList();
    VariantesAdapter adapter;
    ListView listView;
    /**
     * Null until a row is tapped; finish uses that to decide whether to return moves and name.
     */
    String chosenMoves;
    String chosenName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.rec_apertura));
        String fav = getIntent().getStringExtra(EXTRA_FAVORITES);
        // A missing extra is treated as an empty list, so split always has a string to work on.
        List favorites = Arrays.asList((fav == null ? "" : fav).split(";"));
        for (String line : readOpenings(this)) {
            int bar = line.indexOf('|');
            // Lines with no bar, or with nothing before it, have no ECO/name part and are skipped.
            if (bar <= 0)
                continue;
            // Favourites are matched on the described form, e.g. "C60: Ruy Lopez", which is the
            // same form getFavorites writes back, so marks survive a round trip.
            String description = describe(line.substring(0, bar).trim());
            String moves = line.substring(bar + 1).trim();
            items.add(description + "|" + (favorites.contains(description) ? "1" : "0") + "|" + moves);
        }
        listView = new ListView(this);
        adapter = new VariantesAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    /**
     * "C60 Ruy Lopez" becomes "C60: Ruy Lopez": the adapter colours the text before the
     * character that precedes the first space, so the code stays whole.
     */
    static String describe(String ecoAndName) {
        // The input is already trimmed, so sp is -1 only when there is no space: "A00" becomes
        // "A00: -".
        int sp = ecoAndName.indexOf(' ');
        if (sp <= 0)
            return ecoAndName + ": -";
        return ecoAndName.substring(0, sp) + ": " + ecoAndName.substring(sp + 1).trim();
    }

    /**
     * Returns the asset's trimmed lines, skipping blank ones and those starting with "#". On a
     * read error it returns what was read so far, possibly nothing, and the reader is still
     * closed.
     */
    static ArrayList<String> readOpenings(android.content.Context context) {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(OPENINGS_ASSET), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.equals("") && !line.startsWith("#"))
                    lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return lines;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The bar is escaped because split takes a regex. A row built from "X|" has empty moves,
        // which split drops as a trailing empty part, hence the length check.
        String[] parts = ((String) items.get(position)).split("\\|");
        chosenName = parts[0];
        chosenMoves = parts.length > 2 ? parts[2] : "";
        finish();
    }

    /** Descriptions of the rows marked favourite, joined by ";". */
    String getFavorites() {
        // Favourites come out in list (asset) order, not in the order they were received.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            String[] parts = ((String) items.get(i)).split("\\|");
            if (parts.length > 1 && parts[1].equals("1")) {
                if (sb.length() > 0)
                    sb.append(";");
                sb.append(parts[0]);
            }
        }
        return sb.toString();
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra(EXTRA_FAVORITES, getFavorites());
        // Non-null only after a row tap, possibly as "", so moves and name are added only then.
        if (chosenMoves != null) {
            data.putExtra(EXTRA_MOVES, chosenMoves);
            data.putExtra(EXTRA_NAME, chosenName);
        }
        // RESULT_OK even when the screen is left with Back, since the favourites must always come
        // back.
        setResult(RESULT_OK, data);
        super.finish();
    }

    /** A one-game PGN for the chosen opening, as loadGame takes new game text. */
    static String toPgn(String name, String moves) {
        // Splits at the first ": " that describe inserted: "C60: Ruy Lopez" gives ECO "C60" with
        // Event and Opening "Ruy Lopez". A name without ": " gives no ECO tag and uses the whole
        // name.
        String eco = "";
        String opening = name;
        int colon = name.indexOf(": ");
        if (colon > 0) {
            eco = name.substring(0, colon);
            opening = name.substring(colon + 2);
        }
        StringBuilder sb = new StringBuilder();
        // Double quotes become apostrophes so the quoted tag value stays balanced.
        sb.append("[Event \"").append(opening.replace("\"", "'")).append("\"]\n");
        sb.append("[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n[White \"?\"]\n[Black \"?\"]\n[Result \"*\"]\n");
        if (!eco.equals(""))
            sb.append("[ECO \"").append(eco).append("\"]\n");
        sb.append("[Opening \"").append(opening.replace("\"", "'")).append("\"]\n\n");
        // The "*" terminator matches the Result tag and marks the game as unfinished.
        sb.append(moves.trim()).append(" *\n");
        return sb.toString();
    }
}
