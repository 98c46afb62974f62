/*
 * When run, loads the banner view with the stored banner request. bannerView must not be null at
 * that point.
 */
package app.packs.adminpgn;

final class RefreshViewRunnable implements Runnable {
    final PrincipalActivity activity;

    RefreshViewRunnable(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final void run() {
        activity.bannerView.load(activity.bannerRequest);
    }
}
