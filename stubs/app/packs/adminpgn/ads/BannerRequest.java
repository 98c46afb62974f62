// Stand-in for the ad network's request object behind PrincipalActivity.bannerRequest
// (RefreshViewRunnable): carries nothing.
package app.packs.adminpgn.ads;

public class BannerRequest {
}
