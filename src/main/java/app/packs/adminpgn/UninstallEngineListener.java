/*
 * Uninstalls the engine named by fileName once the dialog is confirmed. It drops the name from
 * installedEngines and shifts the two selected engine indices. Then, for each of the direct,
 * primary and secondary lists that holds the name, it deletes the engine's binary in
 * externalEngineDir with an rm process and removes its stored settings. The primary and secondary
 * list files are also rewritten without the engine's entries. It ends by rescanning engines and
 * showing a message, with an extra line when the engine was in the primary or secondary list.
 */
package app.packs.adminpgn;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.IOException;

final class UninstallEngineListener implements DialogInterface.OnClickListener {
	final PrincipalActivity activity;
	private final String fileName;

	UninstallEngineListener(PrincipalActivity activity, String s) {
		this.activity = activity;
		fileName = s;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			int iPosicion = activity.installedEngines.indexOf(fileName);
			if (iPosicion >= 0) {
				activity.installedEngines.remove(iPosicion);
				
				// Indice posicion motor
				if (iPosicion < activity.firstEngineIndex)
					activity.firstEngineIndex--;
				if (iPosicion < activity.secondEngineIndex)
					activity.secondEngineIndex--;
				
				
				String tmpMotor = "";
				
				int iPosDirecto = activity.directEngines.indexOf(fileName);
				if (iPosDirecto >= 0) {
					// Any IOException from exec goes to the catch below, which skips the rest of
					// the steps. The engine lists are rebuilt below only after rm has ended.
					Process rm = Runtime.getRuntime().exec(new String[] { "rm", activity.externalEngineDir + "/" + fileName });
					rm.waitFor();
					rm.destroy();
					activity.directEngines.remove(iPosDirecto);
					// Motor elegido modificado
					if (activity.engineSettings.contains(fileName)) {
						activity.engineSettingsEditor.remove(fileName);
						activity.engineSettingsEditor.commit();
					}
				}

				
				int iPosPrimario = activity.primaryEngines.indexOf(fileName);
				if (iPosPrimario >= 0) {
					activity.primaryEngineFiles.containsKey(fileName);
					// Primary and secondary engines are deleted by the binary name mapped from
					// fileName, not by fileName itself, and that binary name is also what marks
					// their lines in the list.
					String fileNameMotor = activity.primaryEngineFiles.get(fileName);

					Process rm = Runtime.getRuntime().exec(new String[] { "rm", activity.externalEngineDir + "/" + fileNameMotor });
					rm.waitFor();
					rm.destroy();

					// Motor elegido modificado
					if (activity.engineSettings.contains(fileName)) {
						activity.engineSettingsEditor.remove(fileName);
						activity.engineSettingsEditor.commit();
					}
					
					tmpMotor = "";
					if (activity.primaryEngineEntries.size() > 0) {
						// Entries are removed from the end backwards, so each removal shifts only
						// items that were already checked.
						for (int x = activity.primaryEngineEntries.size() - 1; x >= 0; x--) {
							if (activity.primaryEngineEntries.get(x).contains(fileNameMotor))
								activity.primaryEngineEntries.remove(x);
						}
						for (int x = 0; x < activity.primaryEngineEntries.size(); x++) {
							// Each remaining entry is followed by "\r\n", so a single kept entry
							// gives "entry\r\n".
							tmpMotor += activity.primaryEngineEntries.get(x) + "\r\n";
						}
						
						// When every entry was removed, the list file is written empty.
						activity.fileHelper.writeTextFile(activity.primaryEngineListFile, tmpMotor, false);
					}
				}
				
				
				
				int iPosSecundario = activity.secondaryEngines.indexOf(fileName);
				if (iPosSecundario >= 0) {
					activity.secondaryEngineFiles.containsKey(fileName);
					String fileNameMotor = activity.secondaryEngineFiles.get(fileName);

					Process rm = Runtime.getRuntime().exec(new String[] { "rm", activity.externalEngineDir + "/" + fileNameMotor });
					rm.waitFor();
					rm.destroy();
					
					// Motor elegido modificado
					if (activity.engineSettings.contains(fileName)) {
						activity.engineSettingsEditor.remove(fileName);
						activity.engineSettingsEditor.commit();
					}
					
					tmpMotor = "";
					if (activity.secondaryEngineEntries.size() > 0) {
						// The secondary list gets the same backward removal and rewrite as the
						// primary list, written to its own list file.
						for (int x = activity.secondaryEngineEntries.size() - 1; x >= 0; x--) {
							if (activity.secondaryEngineEntries.get(x).contains(fileNameMotor))
								activity.secondaryEngineEntries.remove(x);
						}
						for (int x = 0; x < activity.secondaryEngineEntries.size(); x++) {
							tmpMotor += activity.secondaryEngineEntries.get(x) + "\r\n";
						}
						
						activity.fileHelper.writeTextFile(activity.secondaryEngineListFile, tmpMotor, false);
					}
				}
				
				
				String txtApp = "";
				if (iPosPrimario >= 0 || iPosSecundario >= 0)
					txtApp = "\n" + activity.getString(R.string.rec_desinstalar_motor_app_tambien);
				
				// The engine lists are rebuilt from disk so the pickers stop offering the engine.
				activity.scanEngines();
				activity.showMessage(activity.getString(R.string.rec_modulo_desinstalado) + txtApp, true);
			} else 
				activity.showMessage(activity.getString(R.string.rec_motor_no_instalado), true);
			
		} catch (IOException | InterruptedException e) {
			Toast.makeText(activity, activity.getString(R.string.rec_desinstalar_motor) + " fail\nFallo al desinstalar Motor", Toast.LENGTH_SHORT).show();
		}
	}
}
