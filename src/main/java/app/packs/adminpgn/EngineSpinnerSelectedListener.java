package app.packs.adminpgn;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Keeps the free version on the Stockfish 7 engine by reverting the spinner to its previous entry.
 */
final class EngineSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

   final PrincipalActivity activity;
   private final String spinnerSelection;
   private final int oldIndex;
   private final Spinner spinner;

   EngineSpinnerSelectedListener ( PrincipalActivity activity,
                                   String spinnerSelection, int oldIndex, Spinner spinner) {
      this.activity = activity;
      this.spinnerSelection = spinnerSelection;
      this.oldIndex = oldIndex;
      this.spinner = spinner;
   }

   @Override
   public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {

      // Sin la version completa solo se permite Stockfish 7
      if (!spinnerSelection.trim().contains("Stockfish 7")) {
         if ( (activity.premiumUnlocked) && (activity.isPremiumValid()) ) return;
         // A negative oldIndex leaves the new choice in place. The message appears only when a
         // different entry was picked.
         // The reset runs only for a different entry, so it does not select again.
         if (oldIndex >= 0 && position != oldIndex) {
            spinner.setSelection(oldIndex);
            String mensaje = activity.getString (R.string.rec_opcion_no_libre) +
                    "\n" + activity.getString (R.string.rec_solo_primer_motor);
            activity.showMessage ( mensaje , true);
         }
      }
   }

   @Override
   public void onNothingSelected (AdapterView<?> arg0) {}
}
