/*
 * Writes the position-editor dialog's choices back into activity.editFen and shows the result in
 * the annotation view. On click it splits the FEN into its space-separated fields, sets side to
 * move and castling from the radio buttons and checkboxes, takes the last three fields from the
 * text boxes when they are not blank, rejoins the fields and closes the dialog.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Arrays;

final class FenEditorApplyListener implements View.OnClickListener {

   final PrincipalActivity activity;
   private final Dialog dialog;
   private final RadioButton blancasMueven;
   private final RadioButton negrasMueven;
   private final CheckBox enroqueCortoBlancas;
   private final CheckBox enroqueLargoBlancas;
   private final CheckBox enroqueCortoNegras;
   private final CheckBox enroqueLargoNegras;
   private final EditText enPassantEditText;
   private final EditText simiMovEditText;
   private final EditText numJugadaEditText;

   FenEditorApplyListener ( PrincipalActivity activity,
                            RadioButton blancasMueven, RadioButton negrasMueven,
                            CheckBox enroqueCortoBlancas, CheckBox enroqueLargoBlancas,
                            CheckBox enroqueCortoNegras, CheckBox enroqueLargoNegras,
                            EditText enPassantEditText, EditText simiMovEditText,
                            EditText numJugadaEditText, Dialog dialog) {

      this.activity = activity ;
      this.blancasMueven = blancasMueven ;
      this.negrasMueven = negrasMueven ;
      this.enroqueCortoBlancas = enroqueCortoBlancas ;
      this.enroqueLargoBlancas = enroqueLargoBlancas ;
      this.enroqueCortoNegras = enroqueCortoNegras ;
      this.enroqueLargoNegras = enroqueLargoNegras ;
      this.enPassantEditText = enPassantEditText ;
      this.simiMovEditText = simiMovEditText ;
      this.numJugadaEditText = numJugadaEditText ;
      this.dialog = dialog ;
   }

   @Override
   public void onClick (View v) {

      // editFen must hold at least six space-separated fields, because indexes 1 to 5 may be
      // written; field 0 is never touched.
      String[] vector = activity.editFen.split(" ");
      // With neither radio button checked, the side-to-move field keeps its previous value.
      if (blancasMueven.isChecked()) vector[1] = "w";
      else if (negrasMueven.isChecked()) vector[1] = "b";
      // The shared castlingRights is rebuilt from empty in KQkq order; for example, only the boxes
      // adding K and q give "Kq", and no box checked gives "-".
      activity.castlingRights = "";
      if (enroqueCortoBlancas.isChecked()) activity.castlingRights += "K";
      if (enroqueLargoBlancas.isChecked()) activity.castlingRights += "Q";
      if (enroqueCortoNegras.isChecked()) activity.castlingRights += "k";
      if (enroqueLargoNegras.isChecked()) activity.castlingRights += "q";
      if (activity.castlingRights.equals("")) activity.castlingRights = "-";
      vector[2] = activity.castlingRights;
      // A blank box keeps the existing field; a non-blank entry is stored as typed, without the
      // trim used for the test.
      if (!enPassantEditText.getText().toString().trim().equals(""))
         vector[3] = enPassantEditText.getText().toString();
      if (!simiMovEditText.getText().toString().trim().equals(""))
         vector[4] = simiMovEditText.getText().toString();
      if (!numJugadaEditText.getText().toString().trim().equals(""))
         vector[5] = numJugadaEditText.getText().toString();

      // Arrays.toString yields "[f0, f1, ...]"; removing the commas and the outer brackets rejoins
      // the fields with single spaces, so "[8/8/8/8/8/8/8/8, w, -, -, 0, 1]" becomes
      // "8/8/8/8/8/8/8/8 w - - 0 1".
      String cadenaAux = Arrays.toString(vector).replace(",", "");
      activity.editFen = cadenaAux.substring(1, cadenaAux.length() - 1);
      // par is everything from the first space on, the fields after the piece placement, such as "
      // w - - 0 1".
      String par = activity.editFen.substring(activity.editFen.indexOf(" "));
      String fen = "";
      if ((activity.backgroundBrightness > 100.0 && activity.textColorMode == 0) ||
              activity.textColorMode == 2)
         fen = "\u2654 \u2655 \u2656 \u2657 \u2658 \u2659 " +
                 "\n\u265A \u265B \u265C \u265D \u265E \u265F \n" + par;
      else fen = "\u2654 \u2655 \u2656 \u2657 \u2658 \u2659 " +
              "\n\u265A \u265B \u265C \u265D \u265E \u265F \n" + par;

      activity.annotationTextView.setText(fen);
      dialog.dismiss();
   }
}
