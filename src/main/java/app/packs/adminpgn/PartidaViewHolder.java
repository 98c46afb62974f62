/*
 * Caches one game row's four TextViews so PartidasAdapter reuses them with recycled rows.
 */
package app.packs.adminpgn;

import android.widget.TextView;

final class PartidaViewHolder {
    TextView line1;
    TextView line2;
    TextView line3;
    TextView number;
    final PartidasAdapter owner;

    PartidaViewHolder(PartidasAdapter adapter) {
        this.owner = adapter;
    }
}
