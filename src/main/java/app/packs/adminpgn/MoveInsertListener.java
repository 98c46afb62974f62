/*
 * Builds an annotation from two evaluation spinners, a comment field and a variation field, places
 * it between prefix, separator and suffix through reloadMovetext, redraws, and sets a selection
 * over the separator and the chosen symbols. subtitle always returns to its earlier value;
 * moveList returns to its snapshot only when an entry of parenthesisPairs encloses the selection.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

final class MoveInsertListener implements DialogInterface.OnClickListener {
    final PrincipalActivity activity;
    private final EditText commentField;
    private final String prefix;
    private final String separator;
    private final String suffix;
    private final Spinner firstSpinner;
    private final Spinner secondSpinner;
    private final EditText variationField;

    MoveInsertListener(PrincipalActivity activity, Spinner firstSpinner, Spinner secondSpinner, EditText commentField, EditText variationField, String prefix, String separator, String suffix) {
        this.activity = activity;
        this.firstSpinner = firstSpinner;
        this.secondSpinner = secondSpinner;
        this.commentField = commentField;
        this.variationField = variationField;
        this.prefix = prefix;
        this.separator = separator;
        this.suffix = suffix;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String auxStrEva0;
        String auxStrEva1;
        String separatorText;
        String linea;
        int i;
        String auxStrEva0a = "";
        String auxStrEva1a = "";
        // Position 0 means no symbol. Otherwise the item text before "(", trimmed, is the symbol,
        // so "!? (x)" gives "!?", and its nagCodes value follows "$"; an item without "(" makes
        // substring throw.
        if (this.firstSpinner.getSelectedItemPosition() > 0) {
            auxStrEva0 = this.firstSpinner.getSelectedItem().toString();
            auxStrEva0 = auxStrEva0.substring(0, auxStrEva0.indexOf("(")).trim();
            auxStrEva0a = "$" + (String) this.activity.nagCodes.get(auxStrEva0);
        } else {
            auxStrEva0 = auxStrEva0a;
        }
        // The second symbol is appended to the first, and its code goes right after the first code
        // with no space, as in "$A$B".
        if (this.secondSpinner.getSelectedItemPosition() > 0) {
            auxStrEva1 = this.secondSpinner.getSelectedItem().toString();
            auxStrEva1 = auxStrEva1.substring(0, auxStrEva1.indexOf("(")).trim();
            auxStrEva0 = new StringBuilder(String.valueOf(auxStrEva0)).append(auxStrEva1).toString();
            auxStrEva1a = new StringBuilder(String.valueOf(auxStrEva1a)).append("$").append((String) this.activity.nagCodes.get(auxStrEva1)).toString();
        }
        String comentario = this.commentField.getText().toString();
        // Braces in user text become parentheses so the text cannot close or open the {} wrapper
        // added next.
        if (comentario.contains("{")) {
            comentario = comentario.replace("{", "(");
        }
        if (comentario.contains("}")) {
            comentario = comentario.replace("}", ")");
        }
        if (!comentario.equals("")) {
            comentario = "{" + comentario + "}";
        }
        String variation = this.variationField.getText().toString();
        if (variation.contains("{")) {
            variation = variation.replace("{", "(");
        }
        if (variation.contains("}")) {
            variation = variation.replace("}", ")");
        }
        String auxPrefijo = this.prefix;
        // Prefix, comment and separator each gain one trailing space unless empty or already
        // ending in one.
        if (!(auxPrefijo.equals("") || auxPrefijo.charAt(auxPrefijo.length() - 1) == ' ')) {
            auxPrefijo = new StringBuilder(String.valueOf(auxPrefijo)).append(" ").toString();
        }
        if (!(comentario.equals("") || comentario.charAt(comentario.length() - 1) == ' ')) {
            comentario = new StringBuilder(String.valueOf(comentario)).append(" ").toString();
        }
        String auxStrEva2 = this.separator;
        if (!(auxStrEva2.equals("") || auxStrEva2.charAt(auxStrEva2.length() - 1) == ' ')) {
            auxStrEva2 = new StringBuilder(String.valueOf(auxStrEva2)).append(" ").toString();
            separatorText = auxStrEva2;
        } else {
            separatorText = auxStrEva2;
        }
        auxStrEva2 = new StringBuilder(String.valueOf(auxStrEva0a)).append(auxStrEva1a).toString();
        if (!auxStrEva2.equals("")) {
            auxStrEva2 = new StringBuilder(String.valueOf(auxStrEva2)).append(" ").toString();
        }
        if (!variation.equals("")) {
            variation = "{" + variation + "}";
        }
        auxStrEva1a = new StringBuilder(String.valueOf(variation)).append(" ").toString();
        String savedSubtitle = this.activity.subtitle;
        ArrayList savedMoveList = new ArrayList();
        savedMoveList.addAll(this.activity.moveList);
        // The order is prefix, comment, separator, codes, variation, suffix; prefix "A", comment
        // "x", separator "B", nothing else and suffix "C" give "A {x} B  C", with two spaces
        // because the empty variation still adds one.
        String insertedText = new StringBuilder(String.valueOf(auxPrefijo)).append(comentario).append(separatorText).append(auxStrEva2).append(auxStrEva1a).append(this.suffix).toString();
        PrincipalActivity.reloadMovetext(this.activity, insertedText, false, true);
        if (this.activity.autoFormat) {
            this.activity.movesText = this.activity.formatMoves(this.activity.movesText);
            if (!this.activity.commentedMovesText.equals("") && this.activity.showComments) {
                this.activity.refreshComments();
            }
        }
        this.activity.updateBoardView();
        this.activity.showMoves(this.activity.movesText);
        linea = new StringBuilder(String.valueOf(this.prefix)).append(comentario).toString();
        separatorText = this.separator;
        // linea is the raw prefix plus the spaced comment. When separator does not occur in it,
        // lastIndexOf gives -1 and the start equals linea's length, so prefix "A " and comment
        // "{x} " give 6.
        this.activity.selectionStart = (linea.lastIndexOf(separatorText) + linea.length()) + 1;
        // The end adds the trimmed length of separator plus symbols, so separator "B" and symbols
        // "!?" make it start + 3; second-spinner positions 3 to 6 then take off 2.
        this.activity.selectionEnd = this.activity.selectionStart + new StringBuilder(String.valueOf(separatorText)).append(auxStrEva0).toString().trim().length();
        if (this.secondSpinner.getSelectedItemPosition() > 2 && this.secondSpinner.getSelectedItemPosition() < 7) {
            this.activity.selectionEnd -= 2;
        }
        this.activity.cursorPosition = this.activity.selectionStart;
        i = this.activity.parenthesisPairs.size() - 1;
        boolean overlaps = false;
        // Look for an existing range that encloses the inserted text
        while (i >= 0 && !overlaps) {
            // A pair counts as enclosing when its key is below selectionStart and its value is at
            // or above selectionEnd, such as 2 to 20 around 5 to 8. The scan runs from the last
            // pair down and stops at the first match.
            if (this.activity.parenthesisPairs.valueAt(i) < this.activity.selectionEnd || this.activity.parenthesisPairs.keyAt(i) >= this.activity.selectionStart) {
                i--;
            } else {
                overlaps = true;
            }
        }
        if (overlaps) {
            this.activity.moveList.clear();
            this.activity.moveList.addAll(savedMoveList);
        }
        this.activity.subtitle = savedSubtitle;
        this.activity.refreshMoveList();
        this.activity.freeUses++;
        this.activity.unsavedChanges = true;
    }
}
