/*
 * Shows the game list on its own screen and returns the tapped game. The rows come from the shared
 * static listItems when it has entries. Otherwise the file is read again as UTF-8 and every game
 * is listed under its position. The row to highlight comes from cla_PartidaSelLista, or from the
 * game number when that row is out of range. A tap sets the shared selected index, returns the
 * game number and row, and closes the screen.
 */
package app.packs.adminpgn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The game list on its own screen (request 2300). Extras: cla_Fichero (the PGN path),
 * cla_PartidaSel (game number, -1 = none), cla_PartidaSelLista (row, -1 = none). A tap returns
 * RESULT_OK with the game number (cla_PartidaSel) and its row (cla_PartidaSelLista).
 */
public class PartidasActivity extends Activity implements AdapterView.OnItemClickListener {

    /** The main screen's list entries (shared, so big lists do not travel in the intent). */
    static ArrayList<String> listItems;

    /** Set on a tap; ResetFlagTask clears it, so quick double taps are ignored. */
    boolean busy = false;
    /**
     * Built on the UI thread when the activity is created, so ResetFlagTask runs there 500 ms
     * later.
     */
    final Handler handler = new Handler();
    ArrayList<String> items;
    PartidasAdapter adapter;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partidas);
        Intent in = getIntent();
        String file = in.getStringExtra("cla_Fichero");
        int row = in.getIntExtra("cla_PartidaSelLista", -1);
        int number = in.getIntExtra("cla_PartidaSel", -1);
        // The shared list object is used as it is, not copied.
        if (listItems != null && !listItems.isEmpty()) {
            items = listItems;
        } else {
            items = new ArrayList<String>();
            if (file != null && !file.equals("")) {
                // The fallback ignores the filter and the activity's encoding, so its numbers run
                // 1..N over the whole file.
                ArrayList<String> games = LoadGameTask.splitGames(LoadGameTask.readFile(file, "UTF-8"));
                GameHeader h = new GameHeader();
                for (int n = 0; n < games.size(); n++) {
                    h.parse(games.get(n));
                    items.add(LoadGameTask.buildEntry(n + 1, h));
                }
            }
        }
        // An invalid row is looked up again by game number. If nothing matches, no row is
        // highlighted.
        if ((row < 0 || row >= items.size()) && number > 0) {
            row = -1;
            for (int i = 0; i < items.size(); i++) {
                if (LoadGameTask.entryNumber(items.get(i)) == number) {
                    row = i;
                    break;
                }
            }
        }
        TextView title = (TextView) findViewById(R.id.id_tvFicheroPartidas);
        // Shows the file name followed by the number of rows, for example "games.pgn  (12)".
        title.setText(file == null || file.equals("") ? "" : new File(file).getName() + "  (" + items.size() + ")");
        setTitle(getString(R.string.pgn_lista_partidas));
        listView = (ListView) findViewById(R.id.id_lvPartidas);
        adapter = new PartidasAdapter(this, items, row);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Scrolls so the highlighted row is visible.
        if (row >= 0) listView.setSelection(row);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // busy is set before the position check, so even an out-of-range tap blocks clicks for 500
        // ms.
        if (busy) return;
        busy = true;
        handler.postDelayed(new ResetFlagTask(this), 500);
        if (position < 0 || position >= items.size()) return;
        // The selected index is static in PartidasAdapter, and LoadGameTask sets it through the
        // same call.
        PartidasAdapter.setSelectedIndex(position);
        adapter.notifyDataSetChanged();
        Intent result = new Intent();
        // The game number is read from the entry's text, so in a filtered list it can differ from
        // position + 1.
        result.putExtra("cla_PartidaSel", LoadGameTask.entryNumber(items.get(position)));
        result.putExtra("cla_PartidaSelLista", position);
        setResult(RESULT_OK, result);
        finish();
    }
}
