/*
 * Neutral-button handler of the help dialog that MenuClickListener builds. It copies the help text
 * to the clipboard through the activity and reports the outcome with showMessage.
 */
package app.packs.adminpgn;

import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;

final class CopyHelpListener implements DialogInterface.OnClickListener {
    final MenuClickListener owner;

    CopyHelpListener(MenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any exception here, including one from a missing clipboard service, is caught and turned
        // into the rec_texto_no_copiado message.
        try {
            ((ClipboardManager) this.owner.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(this.owner.activity.getString(R.string.rec_ayuda_texto));
            this.owner.activity.showMessage(this.owner.activity.getString(R.string.rec_texto_copiado), true);
        } catch (Exception e) {
            this.owner.activity.showMessage(this.owner.activity.getString(R.string.rec_texto_no_copiado), true);
        }
    }
}
