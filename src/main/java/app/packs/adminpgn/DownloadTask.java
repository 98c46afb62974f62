package app.packs.adminpgn;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.TreeMap;

// - Clase extendida a clase Asincrónica para realizar Tareas en segundo plano y actualiza la IU.
final class DownloadTask extends AsyncTask<String, Void, String> {
	// clase que descarga fichero
	final PrincipalActivity activity;

	private Context context;
	String fileName = "";

	/**
	 * Downloads one URL into pgnDirectory on a background thread, then opens or reloads the file
	 * on the UI thread.
	 */
	public DownloadTask(PrincipalActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	protected String doInBackground(String... arg0) {
		return downloadFile(arg0);
	}

	// al finalizar la tarea actualiza la IU con los resultados
	@Override
	protected void onPostExecute(String result) {
		// A null result means the download finished without error.
		String sErrorDownload = result;
		if (sErrorDownload != null)
			Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();

		// The file is opened only if a name was set and the download needs no confirmation or has
		// been confirmed.
		if (sErrorDownload == null && !fileName.equals("") && (!activity.confirmDownload || (activity.confirmDownload && activity.downloadConfirmed))){
			activity.fileSource = 2;

			// A file other than the one already open is opened from the start, with list position
			// and selection reset.
			if (!activity.openedFilePath.equals(activity.pgnDirectory + "/" + fileName))
			{
				activity.gameListTop =  -1;
				activity.selectedGameIndex =  -1;
				activity.selectedGameNumber =  -1;

				activity.openPgnFile(activity.pgnDirectory + "/" + fileName);
			} else{
				if (activity.gameListAdapter.items.size() == 0)
					activity.reloadPgnFile(activity.pgnDirectory + "/" + fileName);
				else
				{
					int posArray = -1;
					if (activity.selectedGameIndex >= 0)
					{
						String str = activity.gameListAdapter.items.get(activity.selectedGameIndex);
						// The list entry must start with the game number followed by a space.
						// Numbers are 1-based, so game 5 is array index 4.
						str =  str.split("\n")[0];
						str =  str.split(" ")[0];
						activity.selectedGameNumber =  Integer.valueOf(str.toString());
						posArray = (activity.selectedGameNumber - 1);
					}

					if (posArray >= 0)
					{
						// Copiar Tablas HASH a VARIABLE
						if (!activity.headerTableBackup.isEmpty())
						{
							activity.headerTable.clear();
							activity.headerTable = (HashMap) activity.headerTableBackup.clone();
						}
						if (!activity.commentTableBackup.isEmpty())
						{
							activity.commentTable.clear();
							activity.commentTable = (HashMap) activity.commentTableBackup.clone();
						}
						if (!activity.variationTableBackup.isEmpty())
						{
							activity.variationTable.clear();
							activity.variationTable = (HashMap) activity.variationTableBackup.clone();
						}

						if (!activity.moveTableBackup.isEmpty())
						{
							activity.moveTable.clear();
							activity.moveTable = (TreeMap) activity.moveTableBackup.clone();
						}

						// Borrar Tablas HASH
						activity.moveTableBackup.clear();
						activity.headerTableBackup.clear();
						activity.commentTableBackup.clear();

						activity.variationTableBackup.clear();

						// Re-read only the selected game from the new file and show it.
						String contenidoFich = activity.readGame(activity.pgnDirectory + "/" + fileName, posArray);
						int plies = activity.positionHistory.size();
						activity.loadGame(contenidoFich, true, false);
						activity.newLiveMoveSound(plies);
					}
				}
			}
		}

		// Set even when the download failed, in which case it is usually the empty name.
		activity.lastDownloadedFile = fileName;
	}

	/**
	 * Returns null on success or cancel, or the error text otherwise.
	 */
	private String downloadFile(String... sUrl) {
		int count;
		String sErrorDownload = null;
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			activity.lastDownloadedFile = "";
			URL url = new URL(sUrl[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.connect();

			// Si no escuchas bien cancela este bloque y avisa del problema.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "Server returned HTTP " + connection.getResponseCode() + " "
						+ connection.getResponseMessage();

			// obtener el nombre del fichero desde URL y salvarlo
			// en la carpeta donde se tengan los PGNs
			File f = new File(url.getFile());
			fileName = f.getName().toString();

			// entrada y archivo local escritura de bytes
			input = connection.getInputStream();
			output = new FileOutputStream(activity.pgnDirectory + "/" + fileName);

			byte data[] = new byte[4096];
			while ((count = input.read(data)) != -1) {
				// On cancel the file is left with the bytes written so far.
				if (isCancelled()) {
					input.close();
					return null;
				}
				output.write(data, 0, count);
			}
		} catch (Exception e) {
			sErrorDownload = e.toString();
		} finally {
			// Closing is done in finally, so it happens on success, error or cancel.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}

		return sErrorDownload;
	}
}
