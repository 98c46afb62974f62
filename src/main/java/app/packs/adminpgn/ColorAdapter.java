/*
 * Feeds the theme ListView from a list of ColorItem, reusing row views inflated from
 * list_item_tema and filling thumbnail, name and radio mark per position. The list reference is
 * kept, not copied, so a caller's change to a selected flag shows once the list is redrawn.
 */
package app.packs.adminpgn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the board theme list: thumbnail, name and a mark on the theme in use.
 */
final class ColorAdapter extends BaseAdapter {
    final PrincipalActivity activity;
    private final List<ColorItem> items;

    ColorAdapter(PrincipalActivity activity, List<ColorItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items carry no key of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as is; every field is set below, so values left from an earlier
        // position are overwritten.
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.list_item_tema, parent, false);
        }
        ColorItem item = items.get(position);
        ((ImageView) row.findViewById(R.id.id_imgTema)).setImageResource(item.imageResId);
        ((TextView) row.findViewById(R.id.id_tvTema)).setText(item.name);
        // The mark is display only (not focusable, not clickable), so taps reach the ListView.
        ((RadioButton) row.findViewById(R.id.id_rbTema)).setChecked(item.selected);
        return row;
    }
}
