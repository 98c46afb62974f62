/*
 * Builds a feedback e-mail to the support address and hands it to a chooser, then clears
 * rateDialogOpen and dismisses the dialog whether or not sending worked. The body carries the app
 * name, version, Android API level and device model, plus the spinner's chosen text when a real
 * entry is picked.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

final class FeedbackEmailListener implements View.OnClickListener {
    final PrincipalActivity activity;
    private final Spinner spinner;
    private final Dialog dialog;

    FeedbackEmailListener(PrincipalActivity activity, Spinner spinner, Dialog dialog) {
        this.activity = activity;
        this.spinner = spinner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        int selPos = this.spinner.getSelectedItemPosition();
        String body = String.valueOf(activity.getString(R.string.app_name)) + " v" + activity.getString(R.string.version_name) + "\n" + "Android Api: " + String.valueOf(Build.VERSION.SDK_INT) + "\n" + "Model: " + Build.MODEL + "\n\n";
        // Position 0 counts as no choice; selecting position 2, for example, appends that item's
        // text after two more blank lines.
        if (selPos > 0) {
            body = body + "\n\n" + this.spinner.getSelectedItem().toString();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, String.valueOf(activity.getString(R.string.rec_comentario)) + " " + activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.rec_enviar_correo)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.rec_no_gestor_correo), Toast.LENGTH_SHORT).show();
        }
        activity.rateDialogOpen = false;
        this.dialog.dismiss();
    }
}
