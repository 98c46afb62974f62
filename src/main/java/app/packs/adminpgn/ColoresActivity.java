/*
 * Lists the configurable colors for the board, pieces, move text and analysis arrows, and lets the
 * user change the custom color of each one. onCreate builds one pipe-delimited string per setting
 * from SharedPreferences and binds the list to a ColorEntryAdapter. Tapping a row records
 * selectedPosition, then opens either a ColorPickerDialog or a manual AlertDialog, depending on
 * the checkbox. A chosen color returns through onColorSelected to applyColor, which rewrites that
 * row's string, refreshes the list and saves the value under the row's key. selectedPosition must
 * be set before showColorDialog or applyColor run, because both index colorEntries with it.
 */
package app.packs.adminpgn;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * getActionBar and its custom-view calls need API 11, which the annotation declares. The class is
 * also the list's click listener and the color dialog's ColorSelectionListener.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ColoresActivity extends Activity implements AdapterView.OnItemClickListener, ColorSelectionListener
{
	// Each entry: preference key|label|custom color|current color, optionally followed by extra colors
	ArrayList colorEntries;
	ListView listView;
	ListAdapter adapter;
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	Button currentColorButton;
	Button updateColorButton;
	Button defaultColorButton;
	Button previousColorButton;
	EditText currentColorEdit;
	/**
	 * Set by the manual dialog to the row's custom color when the dialog opens; the listeners
	 * built there receive this activity.
	 */
	int currentColor;
	CheckBox manualDialogCheck;
	/**
	 * Stays -1 until a row is tapped, so showColorDialog and applyColor rely on onItemClick having
	 * run first.
	 */
	int selectedPosition = -1;
	/**
	 * Kept so onConfigurationChanged can tell whether the picker is showing and rebuild it.
	 */
	ColorPickerDialog colorDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colores);

		String title = getString(R.string.title_activity_colores);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		View customView = (LayoutInflater.from(this).inflate(R.layout.actionbar_custom_1lin, null));
		TextView titleTxtView = (TextView)customView.findViewById(R.id.title_text);
		titleTxtView.setText(title);
		actionBar.setCustomView(customView);
		actionBar.setDisplayShowCustomEnabled(true);

		manualDialogCheck = (CheckBox)findViewById(R.id.id_chkDialogoManual);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		colorEntries = new ArrayList();

		// Each setting reads two values: the custom color, stored as a "0xAARRGGBB" string with a
		// literal default, and the current color, stored as an int and turned into the same text
		// form by toHexString.
		String colorPers1 = preferences.getString("cla_ColorFondoPers", "0xFFEAEAEA");
		String colorAct1 = toHexString(preferences.getInt("cla_ColorFondoActual", 0xFFEAEAEA));
		// The fields after the current color are extra colors, kept only in the list entry;
		// showColorDialog reads just parts[0] to parts[3].
		this.colorEntries.add("cla_ColorFondoPers|" + getString(R.string.rec_fondo) + "|" + colorPers1 + "|" + colorAct1 + "|0xFF804000|0xFF474747|0xFF1A1A1A");

		String colorPers2 = preferences.getString("cla_ColorCasillasBlancasPers", "0xFFFFF0F0");
		String colorAct2 = toHexString(preferences.getInt("cla_ColorCasillasBlancasActual", 0xFFFFF0F0));
		this.colorEntries.add("cla_ColorCasillasBlancasPers|" + getString(R.string.rec_casillas_blancas) + "|" + colorPers2 + "|" + colorAct2 + "|0xFFFFF0F0,0xFFFFE5BF,0xFFEDFDDF,0xFFDDF0FF,0xFFFFF0DF,0xFFDFDFDF");

		String colorPers3 = preferences.getString("cla_ColorCasillasNegrasPers", "0xFF408008");
		String colorAct3 = toHexString(preferences.getInt("cla_ColorCasillasNegrasActual", 0xFF408008));
		this.colorEntries.add("cla_ColorCasillasNegrasPers|" + getString(R.string.rec_casillas_negras) + "|" + colorPers3 + "|" + colorAct3 + "|0xFFCC7500|0xFF408008|0xFF0070BB|0xFF994C00|0xFF555555");

		String colorPers4 = preferences.getString("cla_ColorMarcoTableroPers", "0xFFCEADA7");
		String colorAct4 = toHexString(preferences.getInt("cla_ColorMarcoTableroActual", 0xFFCEADA7));
		this.colorEntries.add("cla_ColorMarcoTableroPers|" + getString(R.string.rec_marco_tablero) + "|" + colorPers4 + "|" + colorAct4);

		String colorPers5 = preferences.getString("cla_ColorPiezasBlancasPers", "0xFFF0F0F0");
		String colorAct5 = toHexString(preferences.getInt("cla_ColorPiezasBlancasActual", 0xFFF0F0F0));
		this.colorEntries.add("cla_ColorPiezasBlancasPers|" + getString(R.string.rec_piezas_blancas) + "|" + colorPers5 + "|" + colorAct5);

		String colorPers6 = preferences.getString("cla_ColorPiezasNegrasPers", "0xFF000000");
		String colorAct6 = toHexString(preferences.getInt("cla_ColorPiezasNegrasActual", 0xFF000000));
		this.colorEntries.add("cla_ColorPiezasNegrasPers|" + getString(R.string.rec_piezas_negras) + "|" + colorPers6 + "|" + colorAct6);

		String colorPers7 = preferences.getString("cla_ColorCoordenadasPers", "0xFFFF0000");
		String colorAct7 = toHexString(preferences.getInt("cla_ColorCoordenadasActual", 0xFFFF0000));
		this.colorEntries.add("cla_ColorCoordenadasPers|" + getString(R.string.rec_coordenadas) + "|" + colorPers7 + "|" + colorAct7 + "|0xFF0000FF");

		String colorPers8 = preferences.getString("cla_ColorJugadasPrincipalPers", "0xFF000000");
		String colorAct8 = toHexString(preferences.getInt("cla_ColorJugadasPrincipalActual", 0xFF000000));
		this.colorEntries.add("cla_ColorJugadasPrincipalPers|" + getString(R.string.rec_jugadas_principales) + "|" + colorPers8 + "|" + colorAct8 + "|0xFFFFFFFF");

		String colorPers9 = preferences.getString("cla_ColorAperturaPers", "0xFFCC8800");
		String colorAct9 = toHexString(preferences.getInt("cla_ColorAperturaActual", 0xFFCC8800));
		this.colorEntries.add("cla_ColorAperturaPers|" + getString(R.string.rec_apertura) + "|" + colorPers9 + "|" + colorAct9);

		String colorPers10 = preferences.getString("cla_ColorNumerosJugadasPers", "0xFFFF0000");
		String colorAct10 = toHexString(preferences.getInt("cla_ColorNumerosJugadasActual", 0xFFFF0000));
		this.colorEntries.add("cla_ColorNumerosJugadasPers|" + getString(R.string.rec_numeros_jugadas) + "|" + colorPers10 + "|" + colorAct10);

		String colorPers11 = preferences.getString("cla_ColorNAGsPers", "0xFFCC7500");
		String colorAct11 = toHexString(preferences.getInt("cla_ColorNAGsActual", 0xFFCC7500));
		this.colorEntries.add("cla_ColorNAGsPers|" + getString(R.string.rec_nags) + "|" + colorPers11 + "|" + colorAct11);

		String colorPers12 = preferences.getString("cla_ColorJugadasVariantesPers", "0xFF0000FF");
		String colorAct12 = toHexString(preferences.getInt("cla_ColorJugadasVariantesActual", 0xFF0000FF));
		this.colorEntries.add("cla_ColorJugadasVariantesPers|" + getString(R.string.rec_jugadas_variantes) + "|" + colorPers12 + "|" + colorAct12);

		String colorPers13 = preferences.getString("cla_ColorJugadasComentariosPers", "0xFF00CD00");
		String colorAct13 = toHexString(preferences.getInt("cla_ColorJugadasComentariosActual", 0xFF00CD00));
		this.colorEntries.add("cla_ColorJugadasComentariosPers|" + getString(R.string.rec_jugadas_coments) + "|" + colorPers13 + "|" + colorAct13);

		String colorPers14 = preferences.getString("cla_ColorCursorJugadasPers", "0xFFCEADA7");
		String colorAct14 = toHexString(preferences.getInt("cla_ColorCursorJugadasActual", 0xFFCEADA7));
		this.colorEntries.add("cla_ColorCursorJugadasPers|" + getString(R.string.rec_cursor_jugadas) + "|" + colorPers14 + "|" + colorAct14);

		String colorPers15 = preferences.getString("cla_ColorGuiaJugadasTableroPers", "0xFFEF5050");
		String colorAct15 = toHexString(preferences.getInt("cla_ColorGuiaJugadasTableroActual", 0xFFEF5050));
		// Here the extra color is joined to the current color with a comma rather than a pipe, so
		// parts[3] becomes "0xFF...,0xFFEF5050". showColorDialog keeps only the part before the
		// comma.
		this.colorEntries.add("cla_ColorGuiaJugadasTableroPers|" + getString(R.string.rec_guia_jugadas_tablero) + "|" + colorPers15 + "|" + colorAct15 + ",0xFFEF5050");

		String colorPers16 = preferences.getString("cla_ColorGuiaAyudaJugadasTableroPers", "0xFF8040FF");
		String colorAct16 = toHexString(preferences.getInt("cla_ColorGuiaAyudaJugadasTableroActual", 0xFF8040FF));
		this.colorEntries.add("cla_ColorGuiaAyudaJugadasTableroPers|" + getString(R.string.rec_guia_ayuda_jugadas_tablero_dialog) + "|" + colorPers16 + "|" + colorAct16 + ",0xFFFF8000");

		String colorPers17 = preferences.getString("cla_ColorFlechasAnalisisPers", "0xFFCC55BB");
		String colorAct17 = toHexString(preferences.getInt("cla_ColorFlechasAnalisisActual", 0xFFCC55BB));
		this.colorEntries.add("cla_ColorFlechasAnalisisPers|" + getString(R.string.rec_flechas_analisis) + "|" + colorPers17 + "|" + colorAct17 + ",0xFFCC55BB");

		String colorPers18 = preferences.getString("cla_ColorFlechasVariantesPers", "0xFF44DD66");
		String colorAct18 = toHexString(preferences.getInt("cla_ColorFlechasVariantesActual", 0xFF44DD66));
		this.colorEntries.add("cla_ColorFlechasVariantesPers|" + getString(R.string.rec_flechas_variantes) + "|" + colorPers18 + "|" + colorAct18 + ",0xFF77CCDD");

		String colorPers20 = preferences.getString("cla_ColorFlechasLibroAperturasPers", "0xFF44DD66");
		String colorAct20 = toHexString(preferences.getInt("cla_ColorFlechasLibroAperturasActual", 0xFF44DD66));
		this.colorEntries.add("cla_ColorFlechasLibroAperturasPers|" + getString(R.string.rec_flechas_libro_aperturas) + "|" + colorPers20 + "|" + colorAct20 + ",0xFF77CCDD");

		String colorPers21 = preferences.getString("cla_ColorValoracionJugadaIncorrectaPers", "0xFFDD9900");
		String colorAct21 = toHexString(preferences.getInt("cla_ColorValoracionJugadaIncorrectaActual", 0xFFDD9900));
		this.colorEntries.add("cla_ColorValoracionJugadaIncorrectaPers|" + getString(R.string.rec_valoracion_jugada_incorrecta) + "|" + colorPers21 + "|" + colorAct21);

		String colorPers22 = preferences.getString("cla_ColorValoracionJugadaMalaPers", "0xFF00CD00");
		String colorAct22 = toHexString(preferences.getInt("cla_ColorValoracionJugadaMalaActual", 0xFF00CD00));
		this.colorEntries.add("cla_ColorValoracionJugadaMalaPers|" + getString(R.string.rec_valoracion_jugada_mala) + "|" + colorPers22 + "|" + colorAct22);

		String colorPers23 = preferences.getString("cla_ColorValoracionJugadaBlunderPers", "0xFF0080CC");
		String colorAct23 = toHexString(preferences.getInt("cla_ColorValoracionJugadaBlunderActual", 0xFF0080CC));
		this.colorEntries.add("cla_ColorValoracionJugadaBlunderPers|" + getString(R.string.rec_valoracion_jugada_blunder) + "|" + colorPers23 + "|" + colorAct23);

		listView = (ListView)findViewById(R.id.listview);
		// The adapter gets the same list object, so applyColor's edits show up after
		// notifyDataSetChanged.
		adapter = new ColorEntryAdapter(this, this.colorEntries);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// The picker is rebuilt from the stored entry, so sizeMode is worked out again from the
		// new screen width and height. selectedPosition is still set from the tap that opened it.
		if (colorDialog != null && colorDialog.isShowing())
		{
			colorDialog.dismiss();
			showColorDialog();
		}
	}

	static Double luminance(int color)
	{
		// Weighted sum of the channels; the weights add up to 0.9485, so the result runs from 0 to
		// about 241.9. The dialog uses a threshold of 100: pure red gives 31.9 and white text,
		// while mid gray 0x808080 gives 121.4 and black text.
		return Color.red(color) * 0.125 + Color.green(color) * 0.7514 + Color.blue(color) * 0.0721;
	}

	/**
	 * Ignores the input's alpha and always writes FF. Each channel is zero-padded to two lowercase
	 * digits, so 0x0A0B0C becomes "0xFF0a0b0c", always ten characters long.
	 */
	static private String toHexString(int color)
	{
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		String redStr = Integer.toHexString(red);
		if (redStr.length() == 1) redStr = "0" + redStr;
		String greenStr = Integer.toHexString(green);
		if (greenStr.length() == 1) greenStr = "0" + greenStr;
		String blueStr = Integer.toHexString(blue);
		if (blueStr.length() == 1) blueStr = "0" + blueStr;
		return "0xFF" + redStr + greenStr + blueStr;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id)
	{
		selectedPosition = position;
		showColorDialog();
	}

	private void showColorDialog()
	{
		// The fixed offsets expect parts[2] and the first comma item of parts[3] to be "0x" plus
		// eight hex digits. For example, "0xFFEAEAEA" splits into alpha "0xFF" (255) and red
		// "0xEA" (234), and Integer.decode accepts either letter case.
		String[] parts = ((String) colorEntries.get(selectedPosition)).split("\\|");

		String alphaPersStr = "0x"+parts[2].substring(2,4);
		String redPersStr = "0x"+parts[2].substring(4,6);
		String greenPersStr = "0x"+parts[2].substring(6,8);
		String bluePersStr = "0x"+parts[2].substring(8,10);
		
		String alphaActStr = "0x"+parts[3].split(",")[0].substring(2,4);
		String redActStr = "0x"+parts[3].split(",")[0].substring(4,6);
		String greenActStr = "0x"+parts[3].split(",")[0].substring(6,8);
		String blueActStr = "0x"+parts[3].split(",")[0].substring(8,10);

		int alphaPers = Integer.decode(alphaPersStr);
		int redPers = Integer.decode(redPersStr);
		int greenPers = Integer.decode(greenPersStr);
		int bluePers = Integer.decode(bluePersStr);
		
		int alphaAct = Integer.decode(alphaActStr);
		int redAct = Integer.decode(redActStr);
		int greenAct = Integer.decode(greenActStr);
		int blueAct = Integer.decode(blueActStr);

		// Only the move-cursor setting shows this warning; the dialog still opens afterwards.
		if (parts[0].equals("cla_ColorCursorJugadasPers"))
		{
			Toast.makeText(this, getString(R.string.rec_recomendado_no_cambiar), Toast.LENGTH_LONG).show();
		}

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		int screenHeight = metrics.heightPixels;
		int screenWidth = metrics.widthPixels;

		// The checkbox is revealed at the first tap, so its state applies from this dialog on.
		manualDialogCheck.setVisibility(View.VISIBLE);
		if (!manualDialogCheck.isChecked())
		{
			int sizeMode = -1;
			// This passes only when height ≥ 400 and either height is exactly 400 or width ≥ 300.
			// Traces: 480×800 gives 1; 720×1280 gives 2 (width ≥ 600); 1080×1920 gives 2 (width <
			// 1200); 1600×2560 gives 4. A height of 400 with a width under 300 leaves -1, which is
			// passed to the dialog unchanged.
			if (screenHeight >= 400 && (screenHeight <= 400 || (screenWidth >= 300)))
			{
				if (screenHeight >= 400 && screenHeight < 800)
				{
					if (screenWidth >= 300) sizeMode = 1;
				}
				else if (screenHeight >= 800 && screenHeight < 1600)
				{
					if (screenWidth < 600)
					{
						sizeMode = 1;
					}
					else
					{
						sizeMode = 2;
					}
				}
				else if (screenWidth >= 1200)
				{
					sizeMode = 4;
				}
				else
				{
					sizeMode = 2;
				}
			}

			// The dialog receives this activity as its listener, the row's preference key, the
			// custom color as the starting value and the current color as the second color.
			colorDialog = new ColorPickerDialog(this, this, parts[0], Color.argb(alphaPers, redPers, greenPers, bluePers), Color.argb(alphaAct, redAct, greenAct, blueAct), sizeMode);
			colorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			colorDialog.show();
		}
		else
		{
			// Manual entry: the text field starts empty with a hex hint, and three swatches are
			// laid out, each with black or white text chosen by luminance.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.rec_colores));
			builder.setCancelable(true);
			View view = getLayoutInflater().inflate(R.layout.dialogo_colores, null);
			currentColorEdit = (EditText)view.findViewById(R.id.id_edCurrentColor);
			currentColorEdit.setHint("eg. FFFFFF");
			currentColorEdit.setText("");
			defaultColorButton = (Button)view.findViewById(R.id.id_btnDefaultColor);
			// The "default" swatch shows the current color from parts[3], not the custom one.
			int colorDflt = Color.argb(alphaAct, redAct, greenAct, blueAct);
			defaultColorButton.setBackgroundColor(colorDflt);
			if (luminance(colorDflt) > 100)
			{
				defaultColorButton.setTextColor(Color.BLACK);
			}
			else
			{
				defaultColorButton.setTextColor(Color.WHITE);
			}
			defaultColorButton.setOnClickListener(new DefaultColorClickListener(this, colorDflt));
			previousColorButton = (Button)view.findViewById(R.id.id_btnPrevioColor);
			// The "previous" swatch shows the custom color from parts[2]; the "current" swatch
			// below starts from the same value.
			int colorPrev = Color.argb(alphaPers, redPers, greenPers, bluePers);
			previousColorButton.setBackgroundColor(colorPrev);
			if (luminance(colorPrev) > 100)
			{
				previousColorButton.setTextColor(Color.BLACK);
			}
			else
			{
				previousColorButton.setTextColor(Color.WHITE);
			}
			previousColorButton.setOnClickListener(new PreviousColorClickListener(this, colorPrev));
			currentColorButton = (Button)view.findViewById(R.id.id_btnCurrentColor);
			currentColor = Color.argb(alphaPers, redPers, greenPers, bluePers);
			currentColorButton.setBackgroundColor(currentColor);
			if (luminance(currentColor) > 100)
			{
				currentColorButton.setTextColor(Color.BLACK);
			}
			else
			{
				currentColorButton.setTextColor(Color.WHITE);
			}
			updateColorButton = (Button)view.findViewById(R.id.id_btnActualizarCurrentColor);
			updateColorButton.setOnClickListener(new UpdateCurrentColorClickListener(this));

			builder.setView(view);
			// Confirmation is handed to a listener built with this activity; the dialog itself
			// writes nothing to preferences.
			builder.setPositiveButton(getString(android.R.string.ok), new ConfirmColorClickListener(this));
			builder.create().show();
		}
	}

	final void applyColor(int color)
	{
		String[] parts = ((String) colorEntries.get(selectedPosition)).split("\\|");
		// Integer.toHexString gives the raw ARGB digits without padding, upper-cased here. For
		// example, 0xFF408008 becomes "0xFF408008".
		parts[2] = "0x" + Integer.toHexString(color).toUpperCase();

		// The entry is removed and rebuilt from only its first four fields, so any pipe-separated
		// extra colors are dropped, while a comma suffix inside parts[3] survives. When the last
		// row was removed, the index equals the new size, so the rebuilt entry is appended
		// instead.
		colorEntries.remove(selectedPosition);
		if(selectedPosition < colorEntries.size())
		{
			colorEntries.add(selectedPosition, parts[0]+"|"+parts[1]+"|"+parts[2]+"|"+parts[3]);
		}
		else
		{
			colorEntries.add(parts[0]+"|"+parts[1]+"|"+parts[2]+"|"+parts[3]);
		}
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

		// Only the custom-color key in parts[0] is written, as a string; the int "Actual" key read
		// in onCreate is not changed here. commit writes the value synchronously before returning.
		preferencesEditor = preferences.edit();
		preferencesEditor.putString(parts[0], parts[2]);
		preferencesEditor.commit();
	}

	/**
	 * Callback from ColorSelectionListener; it applies the color to the row chosen by the last
	 * tap.
	 */
	@Override
	public final void onColorSelected(int color)
	{
		applyColor(color);
	}
}
