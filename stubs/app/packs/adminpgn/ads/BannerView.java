// Stand-in for the ad network's banner view behind PrincipalActivity.bannerView
// (RefreshViewRunnable, CloseGameClickListener): a plain, empty view that loads nothing.
package app.packs.adminpgn.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public BannerView(Context context) {
        super(context);
    }

    /** For inflation from a layout. */
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Would fetch and show an ad; the stand-in loads nothing. */
    public void load(BannerRequest request) {
    }
}
