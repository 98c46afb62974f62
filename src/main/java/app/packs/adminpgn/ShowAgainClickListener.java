/*
 * Records a "don't show again" choice for the notice selected by mode when the checkbox is ticked;
 * an unticked box or a mode outside 0 to 6 changes nothing. Modes 0 and 1 write and commit
 * preferences, so the choice lasts across launches, while modes 2 to 6 only set activity fields.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class ShowAgainClickListener implements DialogInterface.OnClickListener {
	final PrincipalActivity activity;
	private final int mode;
	private final CheckBox checkBox;
	
	ShowAgainClickListener(PrincipalActivity activity, int mode, CheckBox checkBox) {
		this.activity = activity;
		this.mode = mode;
		this.checkBox = checkBox;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		switch (mode)
		{
			case 0:
			{
				if (checkBox.isChecked()) {
					activity.preferencesEditor.putBoolean("cla_MostrarAvisoClickLargo", false);
					activity.preferencesEditor.commit();
				}
				break;
			}
			case 1:
			{
				if (checkBox.isChecked()) {
					activity.preferencesEditor.putBoolean("cla_MostrarAvisoSwipeJugadas", false);
					activity.preferencesEditor.commit();
				}
				break;
			}
			case 2:
			{
				// Mode 2 sets a suppressed flag to true, the reverse sense of the other modes,
				// which clear a show flag.
				if (checkBox.isChecked())
					activity.secondNoticeSuppressed = true; 
				break;
			}
			case 3:
			{
				if (checkBox.isChecked())
					activity.showThirdNotice = false;  
				break;
			}
			case 4:
			{
				if (checkBox.isChecked())
					activity.showFourthNotice = false;
				break;
			}
			case 5:
			{
				if (checkBox.isChecked())
					activity.showFifthNotice = false;
				break;
			}
			case 6:
			{
				if (checkBox.isChecked())
				{
					activity.showSixthNotice = false;
					activity.showSixthNoticeExtra = false;
				}
				break;
			}
		}
	}
}
