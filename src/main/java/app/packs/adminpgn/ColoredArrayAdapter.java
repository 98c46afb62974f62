package app.packs.adminpgn;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class ColoredArrayAdapter extends ArrayAdapter {
    final PrincipalActivity activity;

    ColoredArrayAdapter(PrincipalActivity principalActivity, Context context, List list) {
        super(context, android.R.layout.simple_list_item_1, list);
        activity = principalActivity;
    }

    /**
     * Reuses the stock one-line row and overrides its colours: text in listTextColor, and
     * background fully transparent, so the list background shows through.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView)super.getView(position, convertView, parent);
        textView.setTextColor(activity.listTextColor);
        textView.setBackgroundColor(Color.TRANSPARENT);
        return textView;
    }
}
