/*
 * On a long press, shows a notice and asks the activity what the pressed view selects. It then
 * either confirms deleting a comment or hands the selection to the move long-press handler.
 */
package app.packs.adminpgn;

import android.view.View;

final class CommentLongClickListener implements android.view.View.OnLongClickListener {
    final PrincipalActivity activity;

    CommentLongClickListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final boolean onLongClick(View view) {
        activity.showNotice(0, activity.getString(R.string.rec_aviso_click_largo));
        String selection = activity.selectMoveFromView(view);
        // A blank selection does nothing. One containing "borrarcomentario" is split on '|', and
        // its second and third fields are parsed as integers.
        if (!selection.trim().equals("")) if (selection.contains("borrarcomentario")) {
            String parts[] = selection.split("\\|");
            PrincipalActivity.confirmDeleteComment(activity, Integer.valueOf(parts[1]),(Integer.valueOf(parts[2])));
        } else {
            PrincipalActivity.onMoveLongPress(activity, selection);
        }
        return true;
    }
}
