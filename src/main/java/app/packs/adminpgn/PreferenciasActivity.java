/*
 * Shows the app's settings screen from an XML resource and keeps each setting's summary line
 * matching the value stored in the default SharedPreferences. onCreate loads the screen and stores
 * a Preference reference per key in fields. It then fills free-text summaries from the stored
 * strings, and only on API levels below Honeycomb it turns stored list indexes into display text
 * taken from string-array resources. Between onResume and onPause the activity is registered as a
 * change listener, and onSharedPreferenceChanged refreshes only the summary of the key that
 * changed. The cached fields are the state both paths share, so onCreate must have filled them
 * before any change event arrives.
 */
package app.packs.adminpgn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Implements the change listener itself so that the object owning the cached Preference fields can
 * update them directly; the callback relies on those fields having been assigned in onCreate.
 */
public class PreferenciasActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Default store read in onCreate; the listener instead reads from the SharedPreferences
	 * instance it is handed.
	 */
	SharedPreferences sharedPrefs;
	/**
	 * Game-header defaults and list settings whose summaries mirror the stored value; each is
	 * bound to a "cla_" key in onCreate and stays null if the XML has no entry with that key,
	 * which would make the later setSummary calls throw NullPointerException.
	 */
	Preference languagePref, encodingPref, eventDefault, siteDefault, roundDefault, whiteDefault, blackDefault, 
		whiteTypeDefault, blackTypeDefault, ecoDefault, openingDefault, variationDefault, whiteEloDefault, blackEloDefault, 
		eventDateDefault, timeControlDefault, annotatorDefault, deviceDefault, syzygyDirectory;
	/**
	 * Opening-book settings; openingBook is looked up but neither method sets its summary, and
	 * useOpeningBook gets a fixed resource text rather than its value.
	 */
	Preference openingBook, useOpeningBook, openingBookMode, openingBookArrows, bookTreeDepthPref;
	Preference loadPosition;
	/**
	 * Board-display list settings whose stored value is a number selecting an entry of a matching
	 * string-array resource.
	 */
	Preference selectButtons, squareColor, pieceColor, boardFrameType, themeColor, 
		boardSizeVertical, boardSizeHorizontal, moveSize, autoPlayTime, longClickMoves;
	/**
	 * Move-guide, arrow, rating and colour settings; all except customColors are list settings
	 * summarised from string arrays, while customColors only gets a title and a click handler.
	 */
	Preference boardMoveGuideType, boardMoveGuideColor, boardMoveGuideHelp, analysisArrows, analysisArrowColor, 
	    moveRatingColor, dubiousMoveRating, mistakeRating, blunderRating, 
	    openingBlockColor, blockColors, customColors, variantArrowColor, coordinatesColor;	
	Preference moveLevel, positionEvalLevel;	
	/**
	 * liveMoveSound and showComments are looked up but no code here ever sets their summaries.
	 */
	Preference liveUpdateTime, liveMoveSound, showComments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The activity title comes from a string resource rather than the manifest label.
		setTitle(getString(R.string.title_activity_preferencias));
		
		// Must run before every findPreference call, because lookups search the inflated hierarchy
		// and return null before it exists.
		addPreferencesFromResource(R.xml.preferences);
		
		// This is the same default store the preference widgets write to, so getString here
		// returns the value the screen edits.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    
		// Each key string here must match both the XML and the comparisons in
		// onSharedPreferenceChanged; renaming a key means changing all three places or the summary
		// silently stops updating.
		languagePref = findPreference("cla_Lenguajes");
		encodingPref = findPreference("cla_Codificacion");
		eventDefault = findPreference("cla_EventDef");
        siteDefault = findPreference("cla_SiteDef");
        roundDefault = findPreference("cla_RoundDef");
        whiteDefault = findPreference("cla_WhiteDef");
        blackDefault = findPreference("cla_BlackDef");
        ecoDefault = findPreference("cla_EcoDef");
        openingDefault = findPreference("cla_OpeningDef");
        variationDefault = findPreference("cla_VariationDef");
        whiteEloDefault = findPreference("cla_WhiteEloDef");
        blackEloDefault = findPreference("cla_BlackEloDef");
        eventDateDefault = findPreference("cla_EventDateDef");
        timeControlDefault = findPreference("cla_TimeControlDef");
        annotatorDefault = findPreference("cla_AnnotatorDef");
        deviceDefault = findPreference("cla_DeviceDef");
        whiteTypeDefault = findPreference("cla_WhiteTypeDef");
        blackTypeDefault = findPreference("cla_BlackTypeDef");
        selectButtons = findPreference("cla_SeleccionarBotones");
        squareColor = findPreference("cla_ColorCasillas");
        pieceColor = findPreference("cla_ColorPiezas");
        boardMoveGuideType = findPreference("cla_TipoGuiaJugadasTablero");
        boardMoveGuideColor = findPreference("cla_ColorGuiaJugadasTablero");
        boardMoveGuideHelp = findPreference("cla_OpcGuiaAyudaJugadasTablero");
        coordinatesColor = findPreference("cla_ColorCoordenadas");
        boardFrameType = findPreference("cla_TipoMarcoTablero");
        themeColor = findPreference("cla_ColorTemas");
        boardSizeVertical = findPreference("cla_TamannoTableroVert");
		boardSizeHorizontal = findPreference("cla_TamannoTableroHoriz");
		moveSize = findPreference("cla_TamannoJugadas");
		autoPlayTime = findPreference("cla_TiempoAutoPlay");
		longClickMoves = findPreference("cla_LongClickJugadas");
		loadPosition = findPreference("cla_PosicionCarga");		
		openingBook = findPreference("cla_LibroAperturas");
		openingBookArrows = findPreference("cla_FlechasLibroAperturas");
		bookTreeDepthPref = findPreference("cla_ProfArbolLibroAperturas");
		analysisArrows = findPreference("cla_FlechasAnalisis");
		analysisArrowColor = findPreference("cla_ColorFlechasAnalisis");

		moveRatingColor = findPreference("cla_ColorValoracionJugadas");
		dubiousMoveRating = findPreference("cla_ValoracionJugadaIncorrecta");
		mistakeRating = findPreference("cla_ValoracionJugadaMala");
		blunderRating = findPreference("cla_ValoracionJugadaBlunder");

		variantArrowColor = findPreference("cla_ColorFlechasVariantes");
		openingBlockColor = findPreference("cla_ColorAperturaBloqueJugadas");
		blockColors = findPreference("cla_ColoresBloqueJugadas");
		customColors = findPreference("cla_ColoresPersonalizados");
		// The title is two resource strings joined by a newline so the entry shows on two lines.
		customColors.setTitle(getString(R.string.rec_colores_definidos_usuario)+"\n"+getString(R.string.rec_colores_personalizados));
		// Clicks on this entry are handed to ColoresClickListener, which receives this activity;
		// no summary is kept for it.
		customColors.setOnPreferenceClickListener(new ColoresClickListener(this));
		
		moveLevel = findPreference("cla_NivelJugadas");
		positionEvalLevel = findPreference("cla_NivelEvaluarPosicion");
		liveUpdateTime = findPreference("cla_TiempoActLive");
		showComments = findPreference("cla_MostrarComentarios");
		liveMoveSound = findPreference("cla_SonidoJugadaNuevaDirecto");
		
		// Free-text defaults show the stored string verbatim; an unset key yields "" so the
		// summary is blank.
		eventDefault.setSummary(sharedPrefs.getString("cla_EventDef", ""));
		siteDefault.setSummary(sharedPrefs.getString("cla_SiteDef", ""));
		roundDefault.setSummary(sharedPrefs.getString("cla_RoundDef", ""));
		whiteDefault.setSummary(sharedPrefs.getString("cla_WhiteDef", ""));
		blackDefault.setSummary(sharedPrefs.getString("cla_BlackDef", ""));
		ecoDefault.setSummary(sharedPrefs.getString("cla_EcoDef", ""));
		openingDefault.setSummary(sharedPrefs.getString("cla_OpeningDef", ""));
		variationDefault.setSummary(sharedPrefs.getString("cla_VariationDef", ""));
		whiteEloDefault.setSummary(sharedPrefs.getString("cla_WhiteEloDef", ""));
		blackEloDefault.setSummary(sharedPrefs.getString("cla_BlackEloDef", ""));
		eventDateDefault.setSummary(sharedPrefs.getString("cla_EventDateDef", ""));
		timeControlDefault.setSummary(sharedPrefs.getString("cla_TimeControlDef", ""));
		annotatorDefault.setSummary(sharedPrefs.getString("cla_AnnotatorDef", ""));
		// When no device name is stored the summary falls back to Build.MODEL, the handset's model
		// name; the stored value itself is not changed.
		if (sharedPrefs.getString("cla_DeviceDef", "").equals(""))
		   deviceDefault.setSummary(Build.MODEL);
		else deviceDefault.setSummary(sharedPrefs.getString("cla_DeviceDef", ""));
		
		useOpeningBook = findPreference("cla_UsarLibroAperturas");
		// This summary is a fixed resource text, not derived from the stored setting.
		useOpeningBook.setSummary(getString(R.string.rec_dir_adminpgn_libros_bin));
		openingBookMode = findPreference("cla_ModoLibroAperturas");
		
		syzygyDirectory = findPreference("cla_DirAlternoSyzygy");
		syzygyDirectory.setTitle(getString(R.string.rec_dir_alterno_syzygy));
		// Path of the primary external storage, used only as the displayed fallback; nothing is
		// written to the preference.
		String rutaAlmacenamiento = Environment.getExternalStorageDirectory().toString();
	    // An empty stored directory shows the storage root from above; any other value is shown as
	    // stored.
	    if (sharedPrefs.getString("cla_DirAlternoSyzygy", "").equals(""))
	    	syzygyDirectory.setSummary(rutaAlmacenamiento);
		else syzygyDirectory.setSummary(sharedPrefs.getString("cla_DirAlternoSyzygy", ""));
		
		// List summaries are computed here only on API levels below 11; on newer devices this
		// block is skipped, so those summaries come only from the XML until a change event updates
		// one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {			
			String lenguajes = sharedPrefs.getString("cla_Lenguajes", "");
			if (!lenguajes.equals("")) {
			   // The stored list value is a decimal string used as a 1-based position: "3" gives
			   // index 2, the third entry of R.array.Lenguajes. Non-numeric text makes parseInt
			   // throw NumberFormatException, and "0" or a number larger than the array length
			   // throws ArrayIndexOutOfBoundsException; neither is caught, so onCreate would fail.
			   int ilen = Integer.parseInt(lenguajes);			
			   String[] clenguajes = getResources().getStringArray(R.array.Lenguajes);
			   languagePref.setSummary(clenguajes[ilen - 1]);			
			}
			String codificacion = sharedPrefs.getString("cla_Codificacion", "");
			if (!codificacion.equals("")) {
			   int icod = Integer.parseInt(codificacion);
			   String[] ccod = getResources().getStringArray(R.array.Codificacion);
			   encodingPref.setSummary(ccod[icod - 1]);
			}
			// Every list block below follows the same steps: read the string, skip it if empty,
			// parse it, and pick the entry at value minus one, except the square-colour and
			// theme-colour blocks, which index directly.
			String selectbotones = sharedPrefs.getString("cla_SeleccionarBotones", "");
			if (!selectbotones.equals("")) {
				int isel = Integer.parseInt(selectbotones);
				String[] csel = getResources().getStringArray(R.array.SeleccionarBotones);
				selectButtons.setSummary(csel[isel - 1]);
			}
			String typewhite = sharedPrefs.getString("cla_WhiteTypeDef", "");
			if (!typewhite.equals("")) {
				int itw = Integer.parseInt(typewhite);			
				// White and black player types share the same array, so both settings must use the
				// same numbering.
				String[] ctw = getResources().getStringArray(R.array.Tipo_Jugador_Def);
				whiteTypeDefault.setSummary(ctw[itw - 1]);
			}
			String typeblack = sharedPrefs.getString("cla_BlackTypeDef", "");
			if (!typeblack.equals("")) {
				int itb = Integer.parseInt(typeblack);
				String[] ctb = getResources().getStringArray(R.array.Tipo_Jugador_Def);
				blackTypeDefault.setSummary(ctb[itb - 1]);
			}		
			String colorcasillatablero = sharedPrefs.getString("cla_ColorCasillas", "");
			if (!colorcasillatablero.equals("")) {
				int itcs = Integer.parseInt(colorcasillatablero);
				String[] ctcs = getResources().getStringArray(R.array.Color_Casillas);
				// Unlike the other lists, square colour uses the stored number as a 0-based index:
				// "3" selects the fourth entry and "0" is valid here. The listener uses the same
				// rule, so the XML values for this list must start at 0.
				squareColor.setSummary(ctcs[itcs]);
			}
			String colorpiezatablero = sharedPrefs.getString("cla_ColorPiezas", "");
			if (!colorpiezatablero.equals("")) {
				int itcp = Integer.parseInt(colorpiezatablero);
				String[] ctcp = getResources().getStringArray(R.array.Color_Piezas);
				pieceColor.setSummary(ctcp[itcp - 1]);
			}
			String tipoguiajugadastablero = sharedPrefs.getString("cla_TipoGuiaJugadasTablero", "");
			if (!tipoguiajugadastablero.equals("")) {
				int itgj = Integer.parseInt(tipoguiajugadastablero);
				String[] ctgj = getResources().getStringArray(R.array.Tipo_GuiaJugadasTablero);
				boardMoveGuideType.setSummary(ctgj[itgj - 1]);
			}
			String colorguiajugadastablero = sharedPrefs.getString("cla_ColorGuiaJugadasTablero", "");
			if (!colorguiajugadastablero.equals("")) {
				int itcgj = Integer.parseInt(colorguiajugadastablero);
				String[] ctcgj = getResources().getStringArray(R.array.Color_GuiaJugadasTablero);
				boardMoveGuideColor.setSummary(ctcgj[itcgj - 1]);
			}
			String guiaayudajugadastablero = sharedPrefs.getString("cla_OpcGuiaAyudaJugadasTablero", "");
			if (!guiaayudajugadastablero.equals("")) {
				int itgaj = Integer.parseInt(guiaayudajugadastablero);
				String[] ctgaj = getResources().getStringArray(R.array.OpcGuiaAyudaJugadasTablero);
				boardMoveGuideHelp.setSummary(ctgaj[itgaj - 1]);
			}
			// Analysis-arrow colour and, below, variant-arrow and coordinate colours each have
			// their own array, so their numbering can differ from one another.
			String colorflechasanalisis = sharedPrefs.getString("cla_ColorFlechasAnalisis", "");
			if (!colorflechasanalisis.equals("")) {
				int itfa = Integer.parseInt(colorflechasanalisis);
				String[] ctfa = getResources().getStringArray(R.array.Color_Flechas_Analisis);
				analysisArrowColor.setSummary(ctfa[itfa - 1]);
			}
			String colorflechasvariantes = sharedPrefs.getString("cla_ColorFlechasVariantes", "");
			if (!colorflechasvariantes.equals("")) {
				int itfav = Integer.parseInt(colorflechasvariantes);
				String[] ctfav = getResources().getStringArray(R.array.Color_Flechas_Variantes);
				variantArrowColor.setSummary(ctfav[itfav - 1]);
			}
			String colorcoordenadas = sharedPrefs.getString("cla_ColorCoordenadas", "");
			if (!colorcoordenadas.equals("")) {
				int itcoo = Integer.parseInt(colorcoordenadas);
				String[] ctcoo = getResources().getStringArray(R.array.Color_Coordenadas);
				coordinatesColor.setSummary(ctcoo[itcoo - 1]);
			}
			String tipomarcotablero = sharedPrefs.getString("cla_TipoMarcoTablero", "");
			if (!tipomarcotablero.equals("")) {
				int itmt = Integer.parseInt(tipomarcotablero);
				String[] ctmt = getResources().getStringArray(R.array.Tipo_MarcoTablero);
				boardFrameType.setSummary(ctmt[itmt - 1]);
			}
			String colortemas = sharedPrefs.getString("cla_ColorTemas", "");
			if (!colortemas.equals("")) {
				int itct = Integer.parseInt(colortemas);
				String[] ctct = getResources().getStringArray(R.array.Color_Temas);
				// Theme colour is also indexed directly without subtracting one, matching the
				// listener's handling of the same key.
				themeColor.setSummary(ctct[itct]);
			}
			String tamannotableroV = sharedPrefs.getString("cla_TamannoTableroVert", "");
			if (!tamannotableroV.equals("")) {
				int itTBV = Integer.parseInt(tamannotableroV);
				String[] tTBV = getResources().getStringArray(R.array.TamannoTableroVert);
				boardSizeVertical.setSummary(tTBV[itTBV - 1]);
			}
			String tamannotableroH = sharedPrefs.getString("cla_TamannoTableroHoriz", "");
			if (!tamannotableroH.equals("")) {
				int itTBH = Integer.parseInt(tamannotableroH);
				String[] tTBH = getResources().getStringArray(R.array.TamannoTableroHoriz);
				boardSizeHorizontal.setSummary(tTBH[itTBH - 1]);
			}
		    // Move size follows the 1-based rule; for example "1" maps to the first entry of
		    // R.array.TamannoJugadas.
		    String tamannojugadas = sharedPrefs.getString("cla_TamannoJugadas", "");
			if (!tamannojugadas.equals("")) {
				int itTJ = Integer.parseInt(tamannojugadas);
				String[] tTJ = getResources().getStringArray(R.array.TamannoJugadas);
				moveSize.setSummary(tTJ[itTJ - 1]);
			}	
			String TiempoAutoPlay = sharedPrefs.getString("cla_TiempoAutoPlay", "");
			if (!TiempoAutoPlay.equals("")) {
				int itAP = Integer.parseInt(TiempoAutoPlay);
				String[] tAP = getResources().getStringArray(R.array.AutoPlay_Segundos);
				autoPlayTime.setSummary(tAP[itAP - 1]);
			}
			String ColorAperturaBloqueJugadas = sharedPrefs.getString("cla_ColorAperturaBloqueJugadas", "");
			if (!ColorAperturaBloqueJugadas.equals("")) {
				int itCABJ = Integer.parseInt(ColorAperturaBloqueJugadas);
				String[] tCABJ = getResources().getStringArray(R.array.ColorAperturaBloqueJugadas);
				openingBlockColor.setSummary(tCABJ[itCABJ - 1]);
			}
			String ColoresBloqueJugadas = sharedPrefs.getString("cla_ColoresBloqueJugadas", "");
			if (!ColoresBloqueJugadas.equals("")) {
				int itCBJ = Integer.parseInt(ColoresBloqueJugadas);
				String[] tCBJ = getResources().getStringArray(R.array.ColoresBloqueJugadas);
				blockColors.setSummary(tCBJ[itCBJ - 1]);
			}			
			String longclickjugadas = sharedPrefs.getString("cla_LongClickJugadas", "");
			if (!longclickjugadas.equals("")) {
				int itlc = Integer.parseInt(longclickjugadas);
				String[] ctlc = getResources().getStringArray(R.array.LongClickJugadas);
				longClickMoves.setSummary(ctlc[itlc - 1]);
			}
			String CargaPosicion = sharedPrefs.getString("cla_PosicionCarga", "");
			if (!CargaPosicion.equals("")) {
				int itCP = Integer.parseInt(CargaPosicion);
				String[] tCP = getResources().getStringArray(R.array.PosicionCarga);
				loadPosition.setSummary(tCP[itCP - 1]);
			}		
			// The book mode, book arrows and book tree depth lists each read their own array; a
			// stored value outside its array's range throws here.
			String modolibroaperturas = sharedPrefs.getString("cla_ModoLibroAperturas", "");
			if (!modolibroaperturas.equals("")) {
				int itMLA = Integer.parseInt(modolibroaperturas);
				String[] tMLA = getResources().getStringArray(R.array.ModoLibroAperturas);
				openingBookMode.setSummary(tMLA[itMLA - 1]);
			}			
			String flechaslibroaperturas = sharedPrefs.getString("cla_FlechasLibroAperturas", "");
			if (!flechaslibroaperturas.equals("")) {
				int itFLBA = Integer.parseInt(flechaslibroaperturas);
				String[] tFLBA = getResources().getStringArray(R.array.Flechas_LibroAperturas);
				openingBookArrows.setSummary(tFLBA[itFLBA - 1]);
			}
			String proflibroaperturas = sharedPrefs.getString("cla_ProfArbolLibroAperturas", "");
			if (!proflibroaperturas.equals("")) {
				int itPArb = Integer.parseInt(proflibroaperturas);
				String[] tPArb = getResources().getStringArray(R.array.Prof_ArbolLibroAperturas);
				bookTreeDepthPref.setSummary(tPArb[itPArb - 1]);
			}			
			String flechasanalisis = sharedPrefs.getString("cla_FlechasAnalisis", "");
			if (!flechasanalisis.equals("")) {
				int itFLA = Integer.parseInt(flechasanalisis);
				String[] tFLA = getResources().getStringArray(R.array.Flechas_Analisis);
				analysisArrows.setSummary(tFLA[itFLA - 1]);
			}
			// The colour setting and the three rating thresholds below are independent lists, each
			// looked up in its own array.
			String colorvaloracionjugadas = sharedPrefs.getString("cla_ColorValoracionJugadas", "");
			if (!colorvaloracionjugadas.equals("")) {
				int icvj = Integer.parseInt(colorvaloracionjugadas);
				String[] cvj = getResources().getStringArray(R.array.Color_Valoracion_Jugadas);
				moveRatingColor.setSummary(cvj[icvj - 1]);
			}
			String valjugdudosa = sharedPrefs.getString("cla_ValoracionJugadaIncorrecta", "");
			if (!valjugdudosa.equals("")) {
				int ivjd = Integer.parseInt(valjugdudosa);
				String[] vjd = getResources().getStringArray(R.array.Valoracion_Jugada_Incorrecta);
		        dubiousMoveRating.setSummary(vjd[ivjd - 1]);
			}
			String valjugmala = sharedPrefs.getString("cla_ValoracionJugadaMala", "");
			if (!valjugmala.equals("")) {
				int ivjm = Integer.parseInt(valjugmala);
				String[] vjm = getResources().getStringArray(R.array.Valoracion_Jugada_Mala);
				mistakeRating.setSummary(vjm[ivjm - 1]);
			}
			String valjugblunder = sharedPrefs.getString("cla_ValoracionJugadaBlunder", "");
			if (!valjugblunder.equals("")) {
				int ivjb = Integer.parseInt(valjugblunder);
				String[] vjb = getResources().getStringArray(R.array.Valoracion_Jugada_Blunder);
				blunderRating.setSummary(vjb[ivjb - 1]);
			}
			String nivelJugadas = sharedPrefs.getString("cla_NivelJugadas", "");
			if ((!nivelJugadas.equals(""))) {
				int inj = Integer.parseInt(nivelJugadas);
				String[] cnj = getResources().getStringArray(R.array.Nivel_Jugadas);
				moveLevel.setSummary(cnj[inj - 1]);
			}
			// Evaluation level uses a separate array from move level, so their value ranges need
			// not match.
			String nivelEvaluarPos = sharedPrefs.getString("cla_NivelEvaluarPosicion", "");
			if ((!nivelEvaluarPos.equals(""))) {
				int inep = Integer.parseInt(nivelEvaluarPos);
				String[] cnep = getResources().getStringArray(R.array.Nivel_Evaluar_Posicion);
				positionEvalLevel.setSummary(cnep[inep - 1]);
			}		
			String tiempoActLive = sharedPrefs.getString("cla_TiempoActLive", "");
			if ((!tiempoActLive.equals(""))) {
				int itl = Integer.parseInt(tiempoActLive);
				String[] ctl = getResources().getStringArray(R.array.ActualizacionLive_Segundos);
				liveUpdateTime.setSummary(ctl[itl - 1]);
			}
		}			
	}
	
	/**
	 * Any result delivered back to this activity is ignored.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  }
	
	/**
	 * getPreferenceScreen is deprecated on PreferenceActivity, so the warning is silenced here and
	 * in onPause.
	 */
	@SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
		super.onResume();
    	// The listener is active only while the activity is in the foreground; onResume does not
    	// re-read stored values, so a change made while the activity was paused does not update
    	// its summary.
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
	@SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
		super.onPause();
		// Mirrors the registration in onResume so callbacks stop whenever the activity leaves the
		// foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Receives the key that was just written and tests it against each known key in a chain of
	 * independent ifs; the keys are distinct, so at most one branch acts. Unlike onCreate, the
	 * list branches here run on every API level, so on newer devices this is the only code that
	 * turns a list value into its summary text.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// These locals only hold one branch's parse result and array; no value carries from one
		// branch to another.
		String[] clenguajes; int ilen; int icod; int isel; int itw; int itb; 
		if (key.equals("cla_Lenguajes")) {
			String lenguajes = sharedPreferences.getString(key,  "");
			if (!lenguajes.equals("")) {
			   // Same 1-based rule as onCreate: "2" shows the second language entry. An empty
			   // value leaves the previous summary in place rather than clearing it.
			   ilen = Integer.parseInt(lenguajes);			
			   clenguajes = getResources().getStringArray(R.array.Lenguajes);
			   languagePref.setSummary(clenguajes[ilen - 1]);
			}
		}
		String[] ccod;
		if (key.equals("cla_Codificacion")) {
			String codificacion = sharedPreferences.getString(key,  "");
			if (!codificacion.equals("")) {
				icod = Integer.parseInt(codificacion);
				ccod = getResources().getStringArray(R.array.Codificacion);
				encodingPref.setSummary(ccod[icod - 1]);
			}
		}
		String[] csel;
		if (key.equals("cla_SeleccionarBotones")) {
			String selectbotones = sharedPreferences.getString(key,  "");
			if (!selectbotones.equals("")) {
			   isel = Integer.parseInt(selectbotones);
			   csel = getResources().getStringArray(R.array.SeleccionarBotones);
			   selectButtons.setSummary(csel[isel - 1]);
			}
		}	
		String[] ctw; 
		// Both player-type branches read R.array.Tipo_Jugador_Def, as in onCreate.
		if (key.equals("cla_WhiteTypeDef")) {
			String typewhite = sharedPreferences.getString(key,  "");
			if (!typewhite.equals("")) {
				itw = Integer.parseInt(typewhite);			
				ctw = getResources().getStringArray(R.array.Tipo_Jugador_Def);
				whiteTypeDefault.setSummary(ctw[itw - 1]);
			}
		}
		String[] ctb; 
		if (key.equals("cla_BlackTypeDef")) {
			String typeblack = sharedPreferences.getString(key,  "");
			if (!typeblack.equals("")) {
				itb = Integer.parseInt(typeblack);
				ctb = getResources().getStringArray(R.array.Tipo_Jugador_Def);
				blackTypeDefault.setSummary(ctb[itb - 1]);
			}	
		}
		String[] ctcs;
		if (key.equals("cla_ColorCasillas")) {
		    String colorcsa = sharedPreferences.getString(key, "");
		    if (!colorcsa.equals("")) {
		    	int icc = Integer.parseInt(colorcsa);
		    	ctcs = getResources().getStringArray(R.array.Color_Casillas);
			    // 0-based index, as in onCreate: "0" shows the first square colour.
			    squareColor.setSummary(ctcs[icc]);
		    }
		}
		String[] ctcp; int icp;
		if (key.equals("cla_ColorPiezas")) {
		    String colorpza = sharedPreferences.getString(key, "");
		    if (!colorpza.equals("")) {
		    	icp = Integer.parseInt(colorpza);
		    	ctcp = getResources().getStringArray(R.array.Color_Piezas);
		    	pieceColor.setSummary(ctcp[icp - 1]);
		    }
		}
		String[] ctgj; int itgj;
		if (key.equals("cla_TipoGuiaJugadasTablero")) {
			String tipoguiajugadastablero = sharedPreferences.getString(key, "");
			if (!tipoguiajugadastablero.equals("")) {
				itgj = Integer.parseInt(tipoguiajugadastablero);
			    ctgj = getResources().getStringArray(R.array.Tipo_GuiaJugadasTablero);
			    boardMoveGuideType.setSummary(ctgj[itgj - 1]);
			}
		}
		String[] ctcgj; int itcgj;
		// Each board-guide setting maps through its own array; the same parse and index failures
		// as in onCreate apply here, but they are raised inside the change callback.
		if (key.equals("cla_ColorGuiaJugadasTablero")) {
			String colorguiajugadastablero = sharedPreferences.getString(key, "");
			if (!colorguiajugadastablero.equals("")) {
				itcgj = Integer.parseInt(colorguiajugadastablero);
			    ctcgj = getResources().getStringArray(R.array.Color_GuiaJugadasTablero);
			    boardMoveGuideColor.setSummary(ctcgj[itcgj - 1]);
			}
		}
		String[] ctgaj; int itgaj;
		if (key.equals("cla_OpcGuiaAyudaJugadasTablero")) {
			String guiaayudajugadastablero = sharedPreferences.getString(key, "");
			if (!guiaayudajugadastablero.equals("")) {
				itgaj = Integer.parseInt(guiaayudajugadastablero);
			    ctgaj = getResources().getStringArray(R.array.OpcGuiaAyudaJugadasTablero);
			    boardMoveGuideHelp.setSummary(ctgaj[itgaj - 1]);
			}
		}
		String[] ctfa; int itfa;
		if (key.equals("cla_ColorFlechasAnalisis")) {
			String colorflechasanalisis = sharedPreferences.getString(key, "");
			if (!colorflechasanalisis.equals("")) {
				itfa = Integer.parseInt(colorflechasanalisis);
			    ctfa = getResources().getStringArray(R.array.Color_Flechas_Analisis);
			    analysisArrowColor.setSummary(ctfa[itfa - 1]);
			}
		}
		String[] ctfav; int itfav;
		if (key.equals("cla_ColorFlechasVariantes")) {
			String colorflechasvariantes = sharedPreferences.getString(key, "");
			if (!colorflechasvariantes.equals("")) {
				itfav = Integer.parseInt(colorflechasvariantes);
			    ctfav = getResources().getStringArray(R.array.Color_Flechas_Variantes);
			    variantArrowColor.setSummary(ctfav[itfav - 1]);
			}
		}
		String[] ctcoo; int itcoo;
		if (key.equals("cla_ColorCoordenadas")) {
			String colorcoordenadas = sharedPreferences.getString(key, "");
			if (!colorcoordenadas.equals("")) {
				itcoo = Integer.parseInt(colorcoordenadas);
			    ctcoo = getResources().getStringArray(R.array.Color_Coordenadas);
			    coordinatesColor.setSummary(ctcoo[itcoo - 1]);
			}
		}
		String[] ctmt; int itmt;
		if (key.equals("cla_TipoMarcoTablero")) {
			String tipomarcotablero = sharedPreferences.getString(key, "");
			if (!tipomarcotablero.equals("")) {
				itmt = Integer.parseInt(tipomarcotablero);
			    ctmt = getResources().getStringArray(R.array.Tipo_MarcoTablero);
			    boardFrameType.setSummary(ctmt[itmt - 1]);
			}
		}
		String[] ctct; int itct;
		if (key.equals("cla_ColorTemas")) {
			String colortemas = sharedPreferences.getString(key,"");
			if (!colortemas.equals("")) {
				itct = Integer.parseInt(colortemas);
			    ctct = getResources().getStringArray(R.array.Color_Temas);
			    // Direct 0-based index again, so a stored "1" shows the second theme entry.
			    themeColor.setSummary(ctct[itct]);
			}
		}	
		// The board-size lists for the vertical and horizontal layouts are separate settings with
		// separate arrays.
		String[] tTBV; int itTBV;
		if (key.equals("cla_TamannoTableroVert")) {
			String tamannotableroV = sharedPreferences.getString(key, "");
			if (!tamannotableroV.equals("")) {
				itTBV = Integer.parseInt(tamannotableroV);
			    tTBV = getResources().getStringArray(R.array.TamannoTableroVert);
			    boardSizeVertical.setSummary(tTBV[itTBV - 1]);
			}
		}
		String[] tTBH; int itTBH;
		if (key.equals("cla_TamannoTableroHoriz")) {
			String tamannotableroH = sharedPreferences.getString(key, "");
			if (!tamannotableroH.equals("")) {
				itTBH = Integer.parseInt(tamannotableroH);
			    tTBH = getResources().getStringArray(R.array.TamannoTableroHoriz);
			    boardSizeHorizontal.setSummary(tTBH[itTBH - 1]);
			}
		}
		String[] tTJ; int itTJ;
		if (key.equals("cla_TamannoJugadas")) {
			String tamannojugadas = sharedPreferences.getString(key, "");
			if (!tamannojugadas.equals("")) {
				itTJ = Integer.parseInt(tamannojugadas);
			    tTJ = getResources().getStringArray(R.array.TamannoJugadas);
			    moveSize.setSummary(tTJ[itTJ - 1]);
			}
		}	
		// The free-text keys treat a cleared value differently: event, ECO, opening, variation,
		// time control, annotator and device show the empty string. Site, white, black and event
		// date keep their previous summary, round shows "?" and both Elo fields show "-".
		if (key.equals("cla_EventDef")) {
			eventDefault.setSummary(sharedPreferences.getString(key, ""));
		}
		if (key.equals("cla_SiteDef")) {
		    String sitedefault =  sharedPreferences.getString(key, "");
		    if (!sitedefault.equals(""))
				siteDefault.setSummary(sitedefault);
		}
		// A cleared round shows "?" instead of a blank line.
		if (key.equals("cla_RoundDef")) {
		    String rounddefault = sharedPreferences.getString(key, "");
		    if (!rounddefault.equals(""))
		    	roundDefault.setSummary(rounddefault);
		    else roundDefault.setSummary("?");
		}
		// An empty white-player name is ignored, so the summary keeps the last non-empty name.
		if (key.equals("cla_WhiteDef")) {
		    String defaultwhite = sharedPreferences.getString(key, "");
		    if (!defaultwhite.equals("")) 
			   whiteDefault.setSummary(defaultwhite);
		}
		if (key.equals("cla_BlackDef")) {
		    String defaultblack = sharedPreferences.getString(key, "");
		    if (!defaultblack.equals(""))
			   blackDefault.setSummary(defaultblack);
		}
		if (key.equals("cla_EcoDef")) {
		    ecoDefault.setSummary(sharedPreferences.getString(key, ""));
		}
		if (key.equals("cla_OpeningDef")) {
		    openingDefault.setSummary(sharedPreferences.getString(key, ""));
		}
		if (key.equals("cla_VariationDef")) {
		    variationDefault.setSummary(sharedPreferences.getString(key, ""));
		}
		// A cleared Elo shows "-" for white here and for black below.
		if (key.equals("cla_WhiteEloDef")) {
			String whiteelodefault = sharedPreferences.getString(key, "");
			if (!whiteelodefault.equals(""))
			   whiteEloDefault.setSummary(whiteelodefault);
			else whiteEloDefault.setSummary("-");
		}	
		if (key.equals("cla_BlackEloDef")) {
			String blackelodefault = sharedPreferences.getString(key, "");
			if (!blackelodefault.equals(""))
			   blackEloDefault.setSummary(blackelodefault);
			else blackEloDefault.setSummary("-");
		}	
		// An empty event date leaves the old summary in place.
		if (key.equals("cla_EventDateDef")) {
			String eventdatedefault = sharedPreferences.getString(key, "");
			if (!eventdatedefault.equals(""))
			   eventDateDefault.setSummary(eventdatedefault);
		}	
		if (key.equals("cla_TimeControlDef")) {
			timeControlDefault.setSummary(sharedPreferences.getString(key, ""));
		}	
		if (key.equals("cla_AnnotatorDef")) {
			annotatorDefault.setSummary(sharedPreferences.getString(key, ""));
		}	
		// Here the raw stored value is shown without the Build.MODEL fallback used in onCreate, so
		// clearing it leaves a blank summary until the screen is recreated.
		if (key.equals("cla_DeviceDef")) {
			deviceDefault.setSummary(sharedPreferences.getString(key, ""));
		}
		// No fallback to the storage root here, unlike onCreate: an emptied directory shows a
		// blank summary.
		if (key.equals("cla_DirAlternoSyzygy")) {
			String directoriosyzygy = sharedPreferences.getString(key, "");
			syzygyDirectory.setSummary(directoriosyzygy);
		}
		// Autoplay time is 1-based like the other lists: "1" shows the first entry of
		// R.array.AutoPlay_Segundos.
		String[] tAP; int itAP;
		if (key.equals("cla_TiempoAutoPlay")) {
			String TiempoAutoPlay = sharedPreferences.getString(key, "");
			if (!TiempoAutoPlay.equals("")) {
				itAP = Integer.parseInt(TiempoAutoPlay);
				tAP = getResources().getStringArray(R.array.AutoPlay_Segundos);
				autoPlayTime.setSummary(tAP[itAP - 1]);
			}
		}				
		// The opening-block colour and the block colours below map through separate arrays.
		String[] tCABJ; int itCABJ;
		if (key.equals("cla_ColorAperturaBloqueJugadas")) {
			String ColorAperturaBloqueJugadas = sharedPreferences.getString(key, "");
			if (!ColorAperturaBloqueJugadas.equals("")) {
				itCABJ = Integer.parseInt(ColorAperturaBloqueJugadas);
				tCABJ = getResources().getStringArray(R.array.ColorAperturaBloqueJugadas);
				openingBlockColor.setSummary(tCABJ[itCABJ - 1]);
			}
		}
		String[] tCBJ; int itCBJ;
		if (key.equals("cla_ColoresBloqueJugadas")) {
			String ColoresBloqueJugadas = sharedPreferences.getString(key, "");
			if (!ColoresBloqueJugadas.equals("")) {
				itCBJ = Integer.parseInt(ColoresBloqueJugadas);
				tCBJ = getResources().getStringArray(R.array.ColoresBloqueJugadas);
				blockColors.setSummary(tCBJ[itCBJ - 1]);
			}
		}
		String[] ctlc; int itlc;
		if (key.equals("cla_LongClickJugadas")) {
			String longclickjugadas = sharedPreferences.getString(key, "");
			if (!longclickjugadas.equals("")) {
				itlc = Integer.parseInt(longclickjugadas);
				ctlc = getResources().getStringArray(R.array.LongClickJugadas);
				longClickMoves.setSummary(ctlc[itlc - 1]);
			}
		}
		// Load position follows the same 1-based lookup in R.array.PosicionCarga.
		String[] tCP; int itCP;
		if (key.equals("cla_PosicionCarga")) {
			String CargaPosicion = sharedPreferences.getString(key, "");
			if (!CargaPosicion.equals("")) {
				itCP = Integer.parseInt(CargaPosicion);
				tCP = getResources().getStringArray(R.array.PosicionCarga);
				loadPosition.setSummary(tCP[itCP - 1]);
			}
		}		
		String[] tMLA; int itMLA;
		if (key.equals("cla_ModoLibroAperturas")) {
			String modolibroaperturas = sharedPreferences.getString(key, "");
			if (!modolibroaperturas.equals("")) {
				itMLA = Integer.parseInt(modolibroaperturas);
				tMLA = getResources().getStringArray(R.array.ModoLibroAperturas);
				openingBookMode.setSummary(tMLA[itMLA - 1]);
			}
		}
		String[] tFLBA; int itFLBA;
		if (key.equals("cla_FlechasLibroAperturas")) {
			String flechaslibroaperturas = sharedPreferences.getString(key, "");
			if (!flechaslibroaperturas.equals("")) {
				itFLBA = Integer.parseInt(flechaslibroaperturas);
				tFLBA = getResources().getStringArray(R.array.Flechas_LibroAperturas);
				openingBookArrows.setSummary(tFLBA[itFLBA - 1]);
			}
		}
		String[] tPArb; int itPArb;
		if (key.equals("cla_ProfArbolLibroAperturas")) {
			String proflibroaperturas = sharedPreferences.getString(key, "");
			if (!proflibroaperturas.equals("")) {
				itPArb = Integer.parseInt(proflibroaperturas);
				tPArb = getResources().getStringArray(R.array.Prof_ArbolLibroAperturas);
				bookTreeDepthPref.setSummary(tPArb[itPArb - 1]);
			}
		}
		String[] tFLA; int itFLA;
		if (key.equals("cla_FlechasAnalisis")) {
			String flechasanalisis = sharedPreferences.getString(key, "");
			if (!flechasanalisis.equals("")) {
				itFLA = Integer.parseInt(flechasanalisis);
				tFLA = getResources().getStringArray(R.array.Flechas_Analisis);
				analysisArrows.setSummary(tFLA[itFLA - 1]);
			}
		}
		// The rating colour and the three rating thresholds that follow each update only their own
		// summary.
		String[] cvj; int icvj;
		if (key.equals("cla_ColorValoracionJugadas")) {
			String colorvaloracionjugadas = sharedPreferences.getString(key, "");
			if (!colorvaloracionjugadas.equals("")) {
				icvj = Integer.parseInt(colorvaloracionjugadas);
				cvj = getResources().getStringArray(R.array.Color_Valoracion_Jugadas);
				moveRatingColor.setSummary(cvj[icvj - 1]);
			}
		}
		String[] vjd; int ivjd;
		if (key.equals("cla_ValoracionJugadaIncorrecta")) {
			String valjugdudosa = sharedPreferences.getString(key, "");
			if (!valjugdudosa.equals("")) {
				ivjd = Integer.parseInt(valjugdudosa);
				vjd = getResources().getStringArray(R.array.Valoracion_Jugada_Incorrecta);
		        dubiousMoveRating.setSummary(vjd[ivjd - 1]);
			}
		}
		String[] vjm; int ivjm;
		if (key.equals("cla_ValoracionJugadaMala")) {
			String valjugmala = sharedPreferences.getString(key, "");
			if (!valjugmala.equals("")) {
				ivjm = Integer.parseInt(valjugmala);
				vjm = getResources().getStringArray(R.array.Valoracion_Jugada_Mala);
				mistakeRating.setSummary(vjm[ivjm - 1]);
			}
		}
		String[] vjb; int ivjb;
		if (key.equals("cla_ValoracionJugadaBlunder")) {
			String valjugblunder = sharedPreferences.getString(key, "");
			if (!valjugblunder.equals("")) {
				ivjb = Integer.parseInt(valjugblunder);
				vjb = getResources().getStringArray(R.array.Valoracion_Jugada_Blunder);
				blunderRating.setSummary(vjb[ivjb - 1]);
			}
		}		
		// Move level and, below, evaluation level use separate arrays, as in onCreate.
		String[] cnj; int inj;
		if ((key.equals("cla_NivelJugadas"))) {
			String nivelJugadas = sharedPreferences.getString(key, "");
			if (!nivelJugadas.equals("")) {
				inj = Integer.parseInt(nivelJugadas);
				cnj = getResources().getStringArray(R.array.Nivel_Jugadas);
				moveLevel.setSummary(cnj[inj - 1]);
			}
		}		
		String[] cnep; int inep;
		if ((key.equals("cla_NivelEvaluarPosicion"))) {
			String nivelEvaluarPos = sharedPreferences.getString(key, "");
			if (!nivelEvaluarPos.equals("")) {
				inep = Integer.parseInt(nivelEvaluarPos);
				cnep = getResources().getStringArray(R.array.Nivel_Evaluar_Posicion);
				positionEvalLevel.setSummary(cnep[inep - 1]);
			}
		}
		// Keys with no branch in this method, such as cla_UsarLibroAperturas, cla_LibroAperturas,
		// cla_MostrarComentarios and cla_SonidoJugadaNuevaDirecto, pass every test and leave their
		// summaries unchanged.
		String[] ctl; int itl;
		if ((key.equals("cla_TiempoActLive"))) {
			String tiempoActLive = sharedPreferences.getString(key, "");
			if (!tiempoActLive.equals("")) {
				itl = Integer.parseInt(tiempoActLive);
				ctl = getResources().getStringArray(R.array.ActualizacionLive_Segundos);
				liveUpdateTime.setSummary(ctl[itl - 1]);
			}
		}
	}
}
