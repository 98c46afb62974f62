// Stand-in for android.support.v7.a.a, the support library's action bar (obfuscated name), as
// ColoresActivity uses it around its custom title view. Hands on to android.app.ActionBar;
// does nothing when the window has no action bar.
package android.support.v7.a;

import android.app.ActionBar;
import android.view.View;

public class a {
    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    /** Hides the home icon. */
    public void a() {
        if (bar != null) bar.setDisplayShowHomeEnabled(false);
    }

    /** Hides the standard title (the custom view shows it). */
    public void b() {
        if (bar != null) bar.setDisplayShowTitleEnabled(false);
    }

    /** Sets the custom view. */
    public void a(View view) {
        if (bar != null) bar.setCustomView(view);
    }

    /** Shows the custom view. */
    public void c() {
        if (bar != null) bar.setDisplayShowCustomEnabled(true);
    }
}
