// Stand-in for android.support.v7.a.s, the support library's compat activity base (obfuscated name)
// that ColoresActivity extends. Only d() is added; everything else is the platform Activity.
package android.support.v7.a;

import android.app.Activity;

public class s extends Activity {

    /** The action bar wrapper, handing on to the platform ActionBar (which may be null). */
    public a d() {
        return new a(getActionBar());
    }
}
