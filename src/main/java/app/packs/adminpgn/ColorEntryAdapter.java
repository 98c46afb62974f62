/*
 * Turns each entry string into a row: the label sits on the custom colour with contrasting text,
 * and a swatch shows the first colour of the current field. The swatch is hidden when that field
 * is absent. parseColor accepts hex with a 0x or # prefix, and in a row any unparsable value falls
 * back to gray.
 */
package app.packs.adminpgn;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of ColoresActivity. Each entry is "key|label|custom|current[,extra...][|extra...]": the
 * label is shown on the custom colour, and a swatch at the right shows the colour in use. The list
 * is the activity's own, edited in place by applyColor.
 */
final class ColorEntryAdapter extends BaseAdapter {
    final ColoresActivity activity;
    private final ArrayList entries;

    ColorEntryAdapter(ColoresActivity activity, ArrayList entries) {
        this.activity = activity;
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.list_item_color, parent, false);
        }
        // Missing parts are tolerated: the label falls back to the key and the colours to gray.
        String[] parts = ((String) entries.get(position)).split("\\|");
        TextView label = (TextView) row.findViewById(R.id.id_tvColorNombre);
        View current = row.findViewById(R.id.id_vColorActual);
        label.setText(parts.length > 1 ? parts[1] : parts[0]);
        int custom = parts.length > 2 ? parseColor(parts[2], Color.GRAY) : Color.GRAY;
        label.setBackgroundColor(custom);
        // Luminance above 100 counts as light and gets black text; anything else gets white.
        label.setTextColor(ColoresActivity.luminance(custom) > 100 ? Color.BLACK : Color.WHITE);
        if (parts.length > 3) {
            current.setVisibility(View.VISIBLE);
            // Only the first comma-separated value of the current field is shown.
            current.setBackgroundColor(parseColor(parts[3].split(",")[0], Color.GRAY));
        } else {
            // INVISIBLE rather than GONE keeps the swatch's space, so rows keep the same layout.
            current.setVisibility(View.INVISIBLE);
        }
        return row;
    }

    /** "0xAARRGGBB" (or "#RRGGBB") to an int; fallback when it does not parse. */
    static int parseColor(String s, int fallback) {
        try {
            String hex = s.trim();
            if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
            else if (hex.startsWith("#")) hex = hex.substring(1);
            // Parsed as long so eight digits above 7FFFFFFF do not overflow before the cast.
            long v = Long.parseLong(hex, 16);
            // Six digits or fewer get full alpha: "#336699" gives 0xFF336699. Eight digits keep
            // their own alpha, and the int cast keeps the low 32 bits.
            if (hex.length() <= 6) v |= 0xFF000000L;
            return (int) v;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
