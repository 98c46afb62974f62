/*
 * List adapter for games, where each item is a three-line string whose first line starts with the
 * game number. getView reuses rows through PartidaViewHolder, splits each item into its number and
 * three text lines, and highlights the number cell of the row at selectedIndex in light blue, all
 * others dark grey.
 */
package app.packs.adminpgn;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public final class PartidasAdapter extends BaseAdapter {
    /**
     * Static, so one selected position is shared by every PartidasAdapter instance and outlives
     * replacing the adapter.
     */
    static int selectedIndex;
    ArrayList<String> items;
    private LayoutInflater inflater;

    public PartidasAdapter(Context ctx, ArrayList<String> itemsList, int selectedPosition) {
        this.items = itemsList;
        setSelectedIndex(selectedPosition);
        this.inflater = LayoutInflater.from(ctx);
    }

    public static void setSelectedIndex(int idx) {
        selectedIndex = idx;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int idx) {
        // Returns the position itself rather than the item string.
        return Integer.valueOf(idx);
    }

    @Override
    public final long getItemId(int idx) {
        return (long) idx;
    }

    @Override
    public final View getView(int idx, View convertView, ViewGroup parent) {
        PartidaViewHolder holder;
        View root;
        if (convertView == null) {
            root = inflater.inflate(R.layout.list_item_partidas, null);
            holder = new PartidaViewHolder(this);
            holder.number = (TextView) root.findViewById(R.id.id_tvPosicion);
            holder.line1 = (TextView) root.findViewById(R.id.id_tv1linea);
            holder.line2 = (TextView) root.findViewById(R.id.id_tv2linea);
            holder.line3 = (TextView) root.findViewById(R.id.id_tv3linea);
            root.setTag(holder);
        } else {
            root = convertView;
            holder = (PartidaViewHolder) convertView.getTag();
        }

        if (idx == selectedIndex) {
            holder.number.setBackgroundColor(Color.argb(255, 165, 200, 240));
        } else {
            holder.number.setBackgroundColor(Color.DKGRAY);
        }

        // Each item needs at least three lines and a space in its first line, or indexing throws;
        // for "12 White - Black\nx\ny" the number cell shows "12" and line1 shows " White - Black"
        // with its leading space kept.
        String[] lines = items.get(idx).split("\n");
        int primerespacio = lines[0].indexOf(" ");
        holder.number.setText(lines[0].substring(0, primerespacio));
        holder.line1.setText(lines[0].substring(primerespacio));
        holder.line2.setText(lines[1]);
        holder.line3.setText(lines[2]);
        return root;
    }
}
