/*
 * Reads the incoming tags into a GameHeader and builds one labelled row per SHOWN tag. Each
 * FLAGGED tag gets a check box, and so does the free other-tags field; the moves are shown
 * read-only. On OK the fields are written back into the header by index, SetUp is derived from
 * FEN, and the header plus every check box state is returned. Any other button cancels. fields
 * must stay in SHOWN order, because onClick pairs the two by index.
 */
package app.packs.adminpgn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Tag editor (request 2000). Receives the tags as GameHeader.putExtras writes them (cla_Event,
 * cla_White, cla_Eco, ...), the 15 cla_Grabar* flags ("write this tag when saving") and
 * cla_JugadasTV (the moves, shown for reference). OK returns the edited tags under the same keys
 * plus the flags. Each field carries its extra key as its view tag.
 */
public class EtiquetasActivity extends Activity implements View.OnClickListener {

    /** Tags shown, in order; those with a cla_Grabar* flag get a check box. */
    static final String[] SHOWN = { "Event", "Site", "Date", "Round", "White", "Black", "Result",
            "ECO", "Opening", "Variation", "WhiteElo", "BlackElo", "PlyCount", "EventDate",
            "TimeControl", "Termination", "TerminationDetails", "Annotator", "Device",
            "WhiteType", "BlackType", "FEN" };
    /**
     * Each of these must also appear in SHOWN, or its check box is never built.
     */
    static final String[] FLAGGED = { "ECO", "Opening", "Variation", "WhiteElo", "BlackElo",
            "PlyCount", "EventDate", "TimeControl", "Termination", "TerminationDetails",
            "Annotator", "Device", "WhiteType", "BlackType" };

    final GameHeader header = new GameHeader();
    final ArrayList<EditText> fields = new ArrayList<EditText>();
    final ArrayList<CheckBox> flags = new ArrayList<CheckBox>();
    EditText otherTags;
    Button okButton;
    Button cancelButton;

    static String flagKey(String tag) {
        // ECO's flag key does not copy the tag's case: "ECO" gives "cla_GrabarEco", while
        // "WhiteElo" gives "cla_GrabarWhiteElo".
        return tag.equals("ECO") ? "cla_GrabarEco" : "cla_Grabar" + tag;
    }

    static boolean flagged(String tag) {
        for (String t : FLAGGED) if (t.equals(tag)) return true;
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etiquetas);
        setTitle(getString(R.string.pgn_etiquetas));
        Intent in = getIntent();
        header.readExtras(in);
        LinearLayout box = (LinearLayout) findViewById(R.id.id_llEtiquetas);
        for (String tag : SHOWN) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(this);
            label.setText(tag);
            label.setMinWidth(160);
            EditText field = new EditText(this);
            field.setSingleLine(true);
            field.setText(header.get(tag));
            field.setTag(GameHeader.extraKey(tag));
            field.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(label);
            row.addView(field);
            // Exactly one field per SHOWN tag, in SHOWN order; onClick relies on that.
            fields.add(field);
            if (flagged(tag)) {
                CheckBox cb = new CheckBox(this);
                cb.setText(getString(R.string.pgn_grabar_etiqueta));
                cb.setTag(flagKey(tag));
                // A flag missing from the intent starts unchecked.
                cb.setChecked(in.getBooleanExtra(flagKey(tag), false));
                row.addView(cb);
                flags.add(cb);
            }
            box.addView(row);
        }
        TextView otherLabel = new TextView(this);
        otherLabel.setText(getString(R.string.pgn_otras_etiquetas));
        box.addView(otherLabel);
        otherTags = new EditText(this);
        otherTags.setText(header.otherTags);
        otherTags.setTag("cla_OtherTags");
        box.addView(otherTags);
        CheckBox otherFlag = new CheckBox(this);
        otherFlag.setText(getString(R.string.pgn_grabar_etiqueta));
        otherFlag.setTag("cla_GrabarOtherTags");
        otherFlag.setChecked(in.getBooleanExtra("cla_GrabarOtherTags", false));
        box.addView(otherFlag);
        // In the same list as the tag flags, so onClick returns it along with them.
        flags.add(otherFlag);
        String moves = in.getStringExtra("cla_JugadasTV");
        // The moves are shown only when the extra is present and not empty.
        if (moves != null && !moves.equals("")) {
            TextView mv = new TextView(this);
            mv.setPadding(0, 12, 0, 0);
            mv.setText(moves);
            box.addView(mv);
        }
        okButton = (Button) findViewById(R.id.id_btnAceptarEtiquetas);
        cancelButton = (Button) findViewById(R.id.id_btnCancelarEtiquetas);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any view other than OK, i.e. Cancel, cancels without returning tags.
        if (v != okButton) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        for (int i = 0; i < SHOWN.length; i++) header.set(SHOWN[i], fields.get(i).getText().toString().trim());
        // SetUp is "1" exactly when a FEN is present, so clearing the FEN field also clears SetUp.
        header.setUp = header.fen.equals("") ? "" : "1";
        header.otherTags = otherTags.getText().toString().trim();
        Intent result = new Intent();
        header.putExtras(result);
        // Each flag goes back under the key held in its view tag, cla_GrabarOtherTags included.
        for (CheckBox cb : flags) result.putExtra((String) cb.getTag(), cb.isChecked());
        setResult(RESULT_OK, result);
        finish();
    }
}
