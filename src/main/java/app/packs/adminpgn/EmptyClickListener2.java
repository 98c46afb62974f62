/*
 * A dialog button listener that does nothing; it only keeps the MenuClickListener2 that created
 * it.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;

final class EmptyClickListener2 implements DialogInterface.OnClickListener {
    final MenuClickListener2 owner;
    EmptyClickListener2(MenuClickListener2 owner) { this.owner = owner; }
    @Override
    public void onClick(DialogInterface arg0, int arg1) {
    }
}
