/*
 * Lists the current folder's ".." entry, its subfolders marked with a trailing slash and, except
 * in folder mode, the files whose extension fits the type; each group is sorted
 * case-insensitively. Tapping ".." or a folder re-lists through showDir, and tapping a file
 * finishes with its name. OK finishes with the typed name or, in mode 4, with the folder alone.
 * finishWith always reports currentDir as the path.
 */
package app.packs.adminpgn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * File and folder chooser. Extras: cla_OpcMenuArchivo (1 choose or name a file of the type,
 * 2 choose an existing file, 3 save under a name pre-filled from cla_sNomFichero, 4 choose a
 * folder, 5 choose or name a FEN file), cla_sPath (start folder), cla_sNomFichero (proposed
 * name), cla_sTipoFichero ("pgn", "fen", "vfen", or "*.*" for any file).
 * Result (RESULT_OK): cla_sPath = the chosen folder, cla_sNomFichero = the chosen file name
 * ("" in mode 4), and cla_OpcMenuArchivo / cla_sTipoFichero echoed.
 */
public class ExplorerActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    int mode;
    String type;
    File currentDir;
    final ArrayList<String> names = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    TextView pathView;
    EditText nameField;
    Button okButton;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explorer);
        Intent in = getIntent();
        mode = in.getIntExtra("cla_OpcMenuArchivo", 1);
        type = in.getStringExtra("cla_sTipoFichero");
        // With no type given, mode 5 lists FEN files and every other mode lists any file.
        if (type == null) type = mode == 5 ? "fen" : "*.*";
        String start = in.getStringExtra("cla_sPath");
        String proposed = in.getStringExtra("cla_sNomFichero");
        pathView = (TextView) findViewById(R.id.id_tvRutaExplorer);
        nameField = (EditText) findViewById(R.id.id_etNombreFichero);
        okButton = (Button) findViewById(R.id.id_btnAceptarExplorer);
        cancelButton = (Button) findViewById(R.id.id_btnCancelarExplorer);
        ListView list = (ListView) findViewById(R.id.id_lvExplorer);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        if (proposed != null) nameField.setText(proposed);
        if (mode == 4) {
            nameField.setVisibility(View.GONE);
            okButton.setText(getString(R.string.pgn_usar_carpeta));
        } else if (mode == 2) {
            nameField.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        }
        // A missing or empty start path means external storage. A path that is not a folder is
        // created, and if that fails the listing falls back to external storage.
        File dir = start == null || start.equals("") ? Environment.getExternalStorageDirectory() : new File(start);
        if (!dir.isDirectory()) dir.mkdirs();
        if (!dir.isDirectory()) dir = Environment.getExternalStorageDirectory();
        showDir(dir);
    }

    boolean fits(String name) {
        // "", "*" and "*.*" accept every name. Otherwise "vfen" matches ".fen" and "*.pgn" is
        // reduced to "pgn", so type "pgn" accepts "Games.PGN".
        if (type.equals("") || type.equals("*.*") || type.equals("*")) return true;
        String ext = type.equals("vfen") ? "fen" : type;
        if (ext.startsWith("*.")) ext = ext.substring(2);
        return name.toLowerCase().endsWith("." + ext.toLowerCase());
    }

    void showDir(File dir) {
        currentDir = dir;
        pathView.setText(dir.getPath());
        names.clear();
        // ".." only appears below the root; at the root there is no parent to go to.
        if (dir.getParentFile() != null) names.add("..");
        // listFiles gives null for an unreadable folder, which then shows only "..".
        File[] files = dir.listFiles();
        ArrayList<String> dirs = new ArrayList<String>();
        ArrayList<String> plain = new ArrayList<String>();
        if (files != null) {
            for (File f : files) {
                if (f.isHidden()) continue;
                // The trailing slash is how onItemClick tells folders from files.
                if (f.isDirectory()) dirs.add(f.getName() + "/");
                else if (mode != 4 && fits(f.getName())) plain.add(f.getName());
            }
        }
        Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(plain, String.CASE_INSENSITIVE_ORDER);
        names.addAll(dirs);
        names.addAll(plain);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= names.size()) return;
        String n = names.get(position);
        if (n.equals("..")) {
            File p = currentDir.getParentFile();
            if (p != null) showDir(p);
        } else if (n.endsWith("/")) {
            // The slash is removed to get the real folder name.
            showDir(new File(currentDir, n.substring(0, n.length() - 1)));
        } else {
            finishWith(n);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (mode == 4) {
            finishWith("");
            return;
        }
        String n = nameField.getText().toString().trim();
        // An empty name is ignored and the screen stays open.
        if (n.equals("")) return;
        // Drops any folder part typed in, so the file always lands in currentDir: "sub/a.pgn"
        // becomes "a.pgn".
        n = new File(n).getName();
        // A name without the type's extension gets it appended: with type "pgn", "games" becomes
        // "games.pgn" and "games.txt" becomes "games.txt.pgn"; "vfen" appends ".fen".
        if (!type.equals("*.*") && !type.equals("") && !type.equals("*") && !fits(n)) {
            n = n + "." + (type.equals("vfen") ? "fen" : type);
        }
        finishWith(n);
    }

    void finishWith(String name) {
        Intent result = new Intent();
        // The folder being shown, which may differ from the start folder after browsing.
        result.putExtra("cla_sPath", currentDir.getPath());
        result.putExtra("cla_sNomFichero", name);
        result.putExtra("cla_OpcMenuArchivo", mode);
        result.putExtra("cla_sTipoFichero", type);
        setResult(RESULT_OK, result);
        finish();
    }
}
