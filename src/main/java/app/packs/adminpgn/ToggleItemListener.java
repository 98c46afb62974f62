/*
 * Click handler for one VariantesAdapter item: items are "a|flag|b" strings, and a click flips the
 * middle flag between "0" and "1" and then refreshes the list.
 */
package app.packs.adminpgn;

import android.view.View;

final class ToggleItemListener implements View.OnClickListener {

	final VariantesAdapter owner;
	private final int position;

	ToggleItemListener(VariantesAdapter owner, int position) {
		this.owner = owner;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		String[] texts = owner.items.get(position).split("\\|");
		// Any flag other than "0" becomes "0", e.g. "x|1|y" becomes "x|0|y"; only the first three
		// fields are written back.
		if (texts[1].equals("0")) {
			owner.items.set(position, texts[0] + "|1|" + texts[2]);
		} else {
			owner.items.set(position, texts[0] + "|0|" + texts[2]);
		}
		owner.items = owner.items;
		owner.notifyDataSetChanged();
	}
}
