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

    FeedbackEmailListener(PrincipalActivity paramPrincipalActivity, Spinner paramSpinner, Dialog paramDialog) {
        this.activity = paramPrincipalActivity;
        this.spinner = paramSpinner;
        this.dialog = paramDialog;
    }

    @Override
    public final void onClick(View paramView) {
        int selPos = this.spinner.getSelectedItemPosition();
        // The body starts with the app name, version, API level and device model.
        String str = String.valueOf(activity.getString(R.string.app_name)) + " v" + activity.getString(R.string.version_name) + "\n" + "Android Api: " + String.valueOf(Build.VERSION.SDK_INT) + "\n" + "Model: " + Build.MODEL + "\n\n";
        // Position 0 adds nothing. Any other choice appends the spinner text after the device
        // details.
        if (selPos > 0) {
            str = str + "\n\n" + this.spinner.getSelectedItem().toString();
        }
        Intent localIntent = new Intent("android.intent.action.SEND");
        localIntent.setType("message/rfc822");
        localIntent.putExtra("android.intent.extra.EMAIL", new String[] { "support@mail.example" });
        localIntent.putExtra("android.intent.extra.SUBJECT", String.valueOf(activity.getString(R.string.rec_comentario)) + " " + activity.getString(R.string.app_name));
        localIntent.putExtra("android.intent.extra.TEXT", str);
        // If no app can take the intent, a toast is shown instead. The dialog closes either way.
        try {
            activity.startActivity(Intent.createChooser(localIntent, activity.getString(R.string.rec_enviar_correo)));
        } catch (ActivityNotFoundException localActivityNotFoundException) {
            Toast.makeText(activity, activity.getString(R.string.rec_no_gestor_correo), Toast.LENGTH_SHORT).show();
        }
        activity.rateDialogOpen = false;
        this.dialog.dismiss();
    }
}
