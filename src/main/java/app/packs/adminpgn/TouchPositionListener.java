package app.packs.adminpgn;

import android.view.MotionEvent;
import android.view.View;

final class TouchPositionListener implements android.view.View.OnTouchListener {

final PrincipalActivity activity;

TouchPositionListener(PrincipalActivity principalActivity)
{
    activity = principalActivity;
}

/**
 * Records where a press begins. Returning false lets other handlers still
 * receive the event.
 */
public final boolean onTouch(View view, MotionEvent event)
{
    if(event.getAction() == MotionEvent.ACTION_DOWN)
    {
        activity.touchX = (int)event.getX();
        activity.touchY = (int)event.getY();
    }
    event.getAction();
    return false;
}
}
