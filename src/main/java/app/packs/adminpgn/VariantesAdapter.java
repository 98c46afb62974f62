/*
 * List adapter for variations, each item a "description|flag" string. getView reuses rows through
 * a ViewHolder, colours the description yellow up to the character before its first space, shows a
 * checked or unchecked box from the flag, and attaches a fresh ToggleItemListener to the box for
 * that row's position.
 */
package app.packs.adminpgn;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

final class VariantesAdapter extends BaseAdapter {
    ArrayList<String> items;
    private LayoutInflater inflater;

    /**
     * The list is stored as given, not copied, so later changes by the caller appear after
     * notifyDataSetChanged.
     */
    public VariantesAdapter(Context ctx, ArrayList itemsList) {
        this.items = itemsList;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int idx) {
        // Returns the position, not the item string.
        return Integer.valueOf(idx);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int idx, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View root;
        if (convertView == null) {
            root = this.inflater.inflate(R.layout.list_item_variantes, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) root.findViewById(R.id.id_imgChkVarFavoritas);
            holder.textView = (TextView) root.findViewById(R.id.id_tvDescripcion);
            root.setTag(holder);
        } else {
            root = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        // Item format: "description|favoriteFlag"
        String[] parts = items.get(idx).split("\\|");
        String descripcion = parts[0];
        // The description needs a space at index 1 or later. Otherwise the span end is negative
        // and setSpan throws. For "12. e4", spaceIndex is 3, so chars 0–1 ("12") turn yellow.
        int spaceIndex = descripcion.indexOf(" ");
        SpannableString spannableString = new SpannableString(descripcion);
        spannableString.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, spaceIndex - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Every item needs a "|" part, or parts[1] is out of range; only exactly "1" shows the
        // checked box, and any other flag shows it unchecked.
        if (parts[1].equals("1")) {
            holder.imageView.setImageResource(R.drawable.btn_check_on);
        } else {
            holder.imageView.setImageResource(R.drawable.btn_check_off);
        }
        // A new listener is set on each bind, so a recycled row's box carries its current idx
        // rather than the one it was created with.
        holder.imageView.setOnClickListener(new ToggleItemListener(this, idx));
        holder.textView.setText(spannableString);
        return root;
    }
}
