/*
 * Plain holder for one ImageView and one TextView, with no logic of its own.
 */
package app.packs.adminpgn;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {

    ImageView imageView;
    TextView textView;

    ViewHolder() {
    }
}
