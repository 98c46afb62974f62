package app.packs.adminpgn;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helper for clipboard, sharing, file and asset I/O tied to one PrincipalActivity. Most methods
 * report failure as false or an empty string rather than throwing; computeMd5 is the exception.
 */
public final class ChessFileUtils {
		
	/**	 Objeto de la clase PrincipalActivity */
	protected PrincipalActivity activity;

	public ChessFileUtils(PrincipalActivity activity){
			
		this.activity = activity;
	}
	
	/**
	 * Copia el texto pasado al portapapeles.
	 * @param text El texto que se desea copiar al portapapeles
	 * @return true si todo ha ido Ok
	 */
	@SuppressWarnings("deprecation")
	public final boolean copyToClipboard(String text){

		boolean r = false;
		String res = activity.getGameHeaders();
		// With empty headers nothing is copied and false is returned.
		if(!res.equals("")){

			StringBuilder builder = new StringBuilder(text);
			int i = 0;
			// Corta las líneas en el último espacio antes de cada 80 caracteres
			while (i + 80 < builder.length() && (i = builder.lastIndexOf(" ", i + 80)) != -1) {
					
			    // Swapping one space for "\r\n" makes the builder one char longer, and i now sits
			    // on the '\r'. The next 80-char window is counted from there. For a 100-char text
			    // with a space at 75, the break goes at 75; then 75+80 is at least the new length
			    // of 101, so the loop stops.
			    builder.replace(i, i + 1, "\r\n");
			}
			res += builder.toString();

			try{				
				// This uses the deprecated text-only clipboard API, which is why deprecation
				// warnings are suppressed. Any exception leaves r false.
				final android.text.ClipboardManager clipboard =
			        (android.text.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
	            clipboard.setText(res);
	            r = true;
			}
	        catch(final Exception e){}	
		}
		return r;
	}
	/**
	 * Devuelve, como un String, el contenido del portapapeles.
	 * @return El texto contenido en el portapapeles.
	 */
	public final String getClipboardText(){

		String ret = "";
		
        // Gets a handle to the clipboard service.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
                        .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
                ClipData clip = clipboard.getPrimaryClip();
                // Only plain-text or HTML clips are read, and only their first item. Any other
                // content yields "".
                if (clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                                || clip.getDescription().hasMimeType(
                                                ClipDescription.MIMETYPE_TEXT_HTML)) {
                        ret = clip.getItemAt(0).getText().toString();
                }
        }
		
		return ret;
	}
	public final void shareText(String text){

		String res = activity.getGameHeaders();

		// Nothing is shared if the headers are empty. The text is wrapped with the same 80-char
		// rule as copyToClipboard.
		if(!res.equals("")){

			StringBuilder builder = new StringBuilder(text);
			int i = 0;
			while (i + 80 < builder.length() && (i = builder.lastIndexOf(" ", i + 80)) != -1) {
					
			    builder.replace(i, i + 1, "\r\n");
			}
			res += builder.toString();

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("application/x-chess-pgn");
			share.putExtra(Intent.EXTRA_TEXT, res);
			activity.startActivity(Intent.createChooser(share, activity.getResources().getString(R.string.rec_compartir_partida)));
		}
	}
	/**
	 * Copia el fichero pasado al fichero destino.
	 * @param source La ruta del fichero a copiar
	 * @param dest La ruta del fichero destino
	 * @return true si todo ha ido Ok
	 */
	@SuppressWarnings({ "resource" })
	public static boolean copyFile(String source, String dest){

		InputStream in = null;
		OutputStream out = null;
        boolean ok = true;
		File fin = new File(source);
		File fout = new File(dest);
		try{

			in = new FileInputStream(fin);
			out = new FileOutputStream(fout);
		    byte[] buf = new byte[1024];
		    int len;
		    // Copying stops when read returns 0 or -1. An exception during copy or close makes the
		    // result false.
		    while ((len = in.read(buf)) > 0){
		    	out.write(buf, 0, len);
		    }
		}
		catch (Exception e){

			e.printStackTrace();
			ok = false;
		}
		finally{

		    try{

		    	if (in != null)
		    		in.close();
		    	if (out != null)
		    		out.close();
		    }
		    catch (Exception e){
		    	
		    	e.printStackTrace();
				ok = false;
		    }
		}
	    return ok;
	}	
	/**
	 * Guarda el fichero pasado de assets al directorio files como un fichero normal.
	 * @param filename El nombre del fichero sin la ruta
	 * @return true si todo ha ido Ok
	 */
	public final boolean copyAssetToFiles(String filename){

		boolean r = false;
		File f = new File(activity.getFilesDir(), filename);
		InputStream ims;
		try{

			ims = activity.getApplicationContext().getAssets().open(filename);
			byte[] buffer = new byte[1024];
			FileOutputStream fous = new FileOutputStream(f);
			int ch = 0;
			// Each read asks for up to 1024 bytes and returns -1 at the end, so the >= 0 test ends
			// the loop. Any existing file in the files dir is overwritten.
			while ((ch = ims.read(buffer, 0, 1024)) >= 0)
			    fous.write(buffer, 0, ch);
			fous.flush();
			fous.close();						
			ims.close();
			r = true;
		}	
		catch (IOException e){}
		return r;
	}
	/**
	 * Guarda el fichero pasado de assets en el directorio de motores como ejecutable.
	 * @param filename El nombre del fichero sin la ruta
	 * @param borrarAntes El flag para indicar si debe sobrescribirse un fichero que ya existe
	 * @return true si todo ha ido Ok
	 */
	public final boolean installEngineFromAssets(String filename, boolean borrarAntes){

		boolean r = true;
		File f = new File(activity.assetEngineDir, filename);
		// An existing engine is kept unless borrarAntes is set; in that case true is returned
		// without copying.
		if(!f.exists() || borrarAntes){
			
			InputStream ims;
			try{
				
				ims = activity.getApplicationContext().getAssets().open(filename);
				byte[] buffer = new byte[1024];
				FileOutputStream fous = new FileOutputStream(f);
				int ch = 0;
				while ((ch = ims.read(buffer, 0, 1024)) >= 0)
				    fous.write(buffer, 0, ch);
				fous.flush();
				fous.close();						
				ims.close();
			}	
			catch (IOException e){
				
				return false;
		    }	
			try{
				
				// Owner-only rwx lets the engine be executed. r reflects only whether the chmod
				// process could be started. On failure the copied file stays in place.
				Runtime.getRuntime().exec("chmod 700 " + activity.assetEngineDir + "/" + filename);
			}
			catch (IOException e){
		        
				Toast.makeText(activity, activity.getString(R.string.rec_error_instalacion_motor), Toast.LENGTH_SHORT).show();
		        r = false;
			}
		}
		return r;
	}
	/**
	 * Guarda el fichero pasado como ejecutable.  Previamente se comprueba que no exista ya.
	 * @param ar_filename El nombre de fichero con la ruta
	 * @return true si todo ha ido Ok
	 */
	public final boolean installEngineFile(String ar_filename){

		boolean r = true;
		File ar = new File(ar_filename);
		// Only the file name is kept, so the engine always lands directly in externalEngineDir.
		String filename = ar.getName();
		File f = new File(activity.externalEngineDir, filename);
		// An existing engine with the same name is never overwritten and counts as success.
		if(!f.exists()){

			InputStream ims;
			try{
				
				ims = new FileInputStream(ar);				
				byte[] buffer = new byte[1024];
				FileOutputStream fous = new FileOutputStream(f);
				int ch = 0;
				while ((ch = ims.read(buffer, 0, 1024)) >= 0)
				    fous.write(buffer, 0, ch);
				fous.flush();
				fous.close();						
				ims.close();
			}	
			catch (IOException e){
				
				return false;
			}
			try{
				
				Runtime.getRuntime().exec(new String[]{"chmod", "700", activity.externalEngineDir + "/" + filename});
			}
			catch (IOException e){
		        
				Toast.makeText(activity, activity.getString(R.string.rec_error_instalacion_motor), Toast.LENGTH_SHORT).show();
		        r = false;
			}			
		}
		return r;
	}
	/**
	 * Guarda el fichero pasado como ejecutable.
	 * @param ar_filename El nombre de fichero con la ruta
	 * @param forzar True si quiere forzarse la sobrescritura del fichero.
	 * En otro caso, si ya existe el fichero, no se instala.
	 * @return true si todo ha ido Ok
	 */
	public final boolean installEngineFileForced(String ar_filename, boolean forzar){

		boolean r = true;
		File ar = new File(ar_filename);
		String filename = ar.getName();
		File f = new File(activity.externalEngineDir, filename);
		// Overwrites only when forzar is true; otherwise it behaves like installEngineFile.
		if(!f.exists() || forzar){

			InputStream ims;
			try{
				
				ims = new FileInputStream(ar);				
				byte[] buffer = new byte[1024];
				FileOutputStream fous = new FileOutputStream(f);
				int ch = 0;
				while ((ch = ims.read(buffer, 0, 1024)) >= 0){
				    fous.write(buffer, 0, ch);
				}
				fous.flush();
				fous.close();						
				ims.close();
			}	
			catch (IOException e){
				
				return false;
			}
			try{
				
				Runtime.getRuntime().exec(new String[]{"chmod", "700", activity.externalEngineDir + "/" + filename});
			}
			catch (IOException e){
		        
				Toast.makeText(activity, activity.getString(R.string.rec_error_instalacion_motor), Toast.LENGTH_SHORT).show();
		        r = false;
			}			
		}
		return r;
	}
	/**
	 * Devuelve, como un String, el contenido del fichero pasado.
	 * @param ar_filename El nombre del fichero con la ruta
	 * @return el texto contenido en el fichero.
	 */
	public final String readTextFile(String ar_filename){

		String s = "";
		String linea;
        try{
        	
	        BufferedReader bin = new BufferedReader(
                    new InputStreamReader(new FileInputStream(ar_filename),"utf-8"));     
	        while((linea = bin.readLine()) != null){
	        	
	        	// Every line, including the last, ends in "\r\n" whatever the file used. Any error
	        	// shows a toast and returns "".
	        	s += linea + "\r\n";
	        }	         	         
	        bin.close();
        }
        catch (Exception e){
        	
        	Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.rec_fichero_no_encontrado), Toast.LENGTH_LONG).show();
        	s = "";
		}
		return s;
	}
	/**
	 * Devuelve, como un String, el contenido del fichero de assets pasado.
	 * @param nombre El nombre del fichero sin la ruta
	 * @return el texto contenido en el asset.
	 */
	public final String readAssetText(String nombre){

        String texto = "";
        BufferedReader reader = null;
        try{
        	
        	reader =
                new BufferedReader(new InputStreamReader(activity.getAssets().open(nombre), "UTF-8"));
            // Se lee una nueva línea en cada iteración
            String mLine = reader.readLine();
            while (mLine != null){

                // Lines are joined with "\n". If a read fails, the text read so far is returned; a
                // missing asset gives "".
                texto += mLine + "\n";
                mLine = reader.readLine();
            }
        }
        catch (IOException e){
        }
        finally{
        	
            if (reader != null){
            	
                 try{
                	 
                     reader.close();
                 }
                 catch (IOException e){
                 }
            }
        }
		return texto;
	}
    public final void writeInternalFile(String filename, String texto){

		try{
			
		    // MODE_PRIVATE replaces any previous content. Errors are only printed.
		    FileOutputStream fOut = activity.openFileOutput(filename,
		    		Context.MODE_PRIVATE);
		    fOut.write(texto.getBytes());
		    fOut.close();
		}
		catch (Exception e){
			
		    e.printStackTrace();
		}
    }
	/**
	 * Escribe el texto pasado en el fichero indicado.
	 * @param ar_filename El nombre del fichero con la ruta
	 * @param texto El texto a escribir
	 * @param append true si se requiere añadir al final del fichero
	 * @return true si todo ha ido bien.
	 */
	public final boolean writeTextFile(String ar_filename, String texto, boolean append){	

		boolean r = true;
        File ficheroSal = new File(ar_filename);
        BufferedWriter bout = null;
        try{
         
        	// Text is encoded with activity.fileEncoding. A failure on close also returns false.
        	bout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ficheroSal, append),activity.fileEncoding));                  
            bout.write(texto);
        }
        catch(Exception e){

        	e.printStackTrace();
	        r = false;
        }
		finally{

			if(bout != null){
				try{
					bout.close();
				}
				catch (Exception e){	            	
					e.printStackTrace();
					r = false;
				}
			}
		}
		return r;
	}
	/**
	 * Escribe al final del fichero pasado el texto pasado.
	 * @param fichero El nombre del fichero en el que se quiere escribir
	 * @param texto El texto a escribir
	 * @param append true si se requiere añadir el texto al final
	 * @return true si todo ha ido bien.
	 */
	public final boolean appendGameToFile(String fichero, String texto, boolean append){

		boolean r = false;
		File ficheroSal = new File(fichero);
		String separador = "";
		// The leading "\r\n" is added only when appending to a file that already exists. It also
		// makes res non-empty, so the game is written even when the headers are empty.
		if(ficheroSal.exists() && append) separador = "\r\n";
		String res = activity.getGameHeaders();
		res = separador + res;
		if(!res.equals("")){

			StringBuilder builder = new StringBuilder(texto);
			int i = 0;
			while (i + 80 < builder.length() && (i = builder.lastIndexOf(" ", i + 80)) != -1) {
					
			    builder.replace(i, i + 1, "\r\n");
			}
			res += builder.toString();
			res += "\r\n";
	        BufferedWriter bout = null;
	        try{
             
	        	bout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ficheroSal, append),activity.fileEncoding));                  
	            bout.write(res);
	            // r is set before close. Because the writer is buffered, the data reaches the file
	            // on close, so a close failure turns r back to false.
	            r = true;
	        }
	        catch(Exception e){

	        	e.printStackTrace();
	        }
			finally{

				if(bout != null){
					try{
						bout.close();
					}
					catch (Exception e){	            	
						e.printStackTrace();
						r = false;
					}
		        }
			}
		}
		return r;	
	}
	/**
	 * Calcula y devuelve el md5 del fichero pasado.
	 * @param strFilename El nombre del fichero con la ruta
	 * @return el md5 en forma de String.
	 * @throws IOException Si en la lectura se produce un error.
	 * @throws NoSuchAlgorithmException Si se lanza tal excepción.
	 */
	public static String computeMd5(String strFilename) throws IOException, NoSuchAlgorithmException{

		InputStream inputStream = null;
		inputStream = new FileInputStream(strFilename);
		byte[] buffer = new byte[1024];
		MessageDigest digester = MessageDigest.getInstance("MD5");
		int bytesRead = 0;
		// A do-while is used because read may return 0 without reaching the end. Only -1 ends the
		// loop.
		do{
			
			bytesRead = inputStream.read(buffer);
			if (bytesRead > 0){
				
				digester.update(buffer, 0, bytesRead);
			}
		} while (bytesRead != -1);
		inputStream.close();
		byte[] digest = digester.digest();
		String ret = "";
		for(int i=0; i<digest.length; i++){
			
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so leading
			// zeros survive. For example, byte 0x0A gives 266, which is "10a" and becomes "0a".
			// Byte -1 gives 255+256=511, which is "1ff" and becomes "ff". The result is always 32
			// lowercase hex characters.
			ret += Integer.toString( (digest[i] & 0xff) + 0x100, 16).substring(1);
		}
		return ret;
	}
    /**
     * Obtiene el tamaño del raw pasado en bytes.
     * @param intResource El valor del raw.
     * @return El tamaño del fichero original que se encuentra en el raw.
     */
    public final long getRawResourceSize(int intResource){
		
    	// The raw resource is copied to a fixed cache file, replaced on every call. Its length is
    	// the answer. If the copy fails, this is the length of whatever was written, or 0 when the
    	// file was never created.
    	File f = new File (activity.getCacheDir() + File.separator + "textu.png");
		InputStream inputStream = activity.getResources().openRawResource (intResource);
		FileOutputStream fileOutputStream;
		try{
			
			fileOutputStream = new FileOutputStream (f);
			byte buffer [] = new byte[1024];
			int size =0;
			while ((size = inputStream.read(buffer)) > 0){
				
				fileOutputStream.write(buffer, 0, size);
			}
			fileOutputStream.close();
			inputStream.close();
		} 
		catch (IOException e) {
		}
		return f.length();
	}
}
