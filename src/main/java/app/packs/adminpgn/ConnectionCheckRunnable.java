/*
 * Live-refresh task: unless a sub-activity is open, it starts a DownloadTask on downloadUrl, or
 * shows an offline message when that URL is empty or isOnline fails. While liveRefreshOn is set it
 * reposts liveRunnable after liveRefreshSeconds times 1000 ms.
 */
package app.packs.adminpgn;

final class ConnectionCheckRunnable implements Runnable {
    final PrincipalActivity activity;

    ConnectionCheckRunnable(PrincipalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!this.activity.inSubActivity) {
            if (!this.activity.downloadUrl.equals("") && PrincipalActivity.isOnline(this.activity)) {
                new DownloadTask(this.activity, this.activity).execute(new String[]{this.activity.downloadUrl});
            } else {
                this.activity.showMessage("Connection Offline", true);
            }
        }
        if (this.activity.liveRefreshOn) {
            this.activity.liveHandler.postDelayed(this.activity.liveRunnable, this.activity.liveRefreshSeconds * 1000);
        }
    }
}
