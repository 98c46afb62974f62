/*
 * Starts a new EngineInstallTask with two parameters: the ply number as a string and the FEN. The
 * task is stored in activity.engineTask, replacing any earlier reference.
 */
package app.packs.adminpgn;

final class StartEngineTaskRunnable implements Runnable {
    final PrincipalActivity activity;
    private final int ply;
    private final String fen;

    StartEngineTaskRunnable(PrincipalActivity activity, int ply, String fen) {
        this.activity = activity;
        this.ply = ply;
        this.fen = fen;
    }

    @Override
    public final void run() {
        String[] parms = new String[]{"", ""};
        parms[0] = String.valueOf(ply);
        parms[1] = fen;
        activity.engineTask = new EngineInstallTask(activity, (byte) 0);
        activity.engineTask.execute(parms);
    }
}
