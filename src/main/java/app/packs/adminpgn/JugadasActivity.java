/*
 * Shows a game's movetext full screen and returns a chosen ply to the caller. onCreate reads the
 * text, the colour settings and the offset ranges from the launching intent, builds the layout in
 * code and colours the text with spans. If the intent carries a valid range, onCreate highlights
 * it and scrolls to it once the layout exists. Taps change selectedPly and the selection fields,
 * and highlightSelection redraws the one highlight span. finish turns selectedPly into a
 * positionHistory index with plyOffset and lastPly, and sets the result.
 */
package app.packs.adminpgn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Full-screen moves screen (request 2100 from the action menu). It shows the moves text with
 * the main screen's colours; a tap on a move (MoveTouchListener) selects its ply, and leaving the
 * screen (back key or the button) returns that ply to the main screen as a positionHistory index
 * in the int extra EXTRA_SELECTED_PLY, with RESULT_OK.
 */
public class JugadasActivity extends Activity {

	/** Result extra: the chosen ply as a positionHistory index (0 = start position). */
	static final String EXTRA_SELECTED_PLY = "cla_JugadaElegida";

	// Read by MoveTouchListener
	boolean ignoreCommentTouches = true;
	SparseIntArray commentRanges = new SparseIntArray();
	SparseIntArray variationRanges = new SparseIntArray();
	ArrayList<Integer> commentStarts = new ArrayList<Integer>();
	ArrayList<Integer> commentEnds = new ArrayList<Integer>();
	SparseIntArray moveNumberRanges = new SparseIntArray();
	/** 2n-1 for White's move n, 2n for Black's; -1 when the tap was not on a move. */
	int selectedPly = -1;
	/**
	 * Offsets into movesText. selectionEnd is exclusive, as the highlight span shows.
	 */
	int cursorPosition = -1;
	int selectionStart = -1;
	int selectionEnd = -1;

	String fileName = "";
	String movesText = "";
	String generalText = "";
	String adjudication = "";
	/**
	 * The highest index that selectedIndex will return.
	 */
	int lastPly = 0;
	int textSize = 16;
	boolean showComments = false;
	boolean variationsAtStart = false;
	/**
	 * ARGB colours, kept as defaults when the intent lacks the matching extra.
	 */
	int backgroundColor = 0xFFEAEAEA;
	int selectedPositionColor = 0xFFCEADA7;
	int movesColor = 0xFF000000;
	int moveNumbersColor = 0xFFFF0000;
	int commentsColor = 0xFF00CD00;
	int variationsColor = 0xFF0000FF;
	int nagsColor = 0xFFCC7500;
	/** Ply number (2n-1 / 2n) of the first position of positionHistory, from the first move number. */
	int plyOffset = 0;

	TextView movesView;
	ScrollView scrollView;
	BackgroundColorSpan selectionSpan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		fileName = stringExtra(in, "cla_nomFichero");
		movesText = stringExtra(in, "cla_JugadasTV");
		generalText = stringExtra(in, "cla_textoGeneral");
		// Read through Bundle.get, so an extra of any type becomes text through toString.
		Object adj = in.getExtras() != null ? in.getExtras().get("cla_Adjudicacion") : null;
		adjudication = adj == null ? "" : adj.toString();
		lastPly = in.getIntExtra("cla_iUltJug", 0);
		textSize = in.getIntExtra("cla_TamannoJugadas", 16);
		// Each list entry has the form "start=end".
		readPairs(in.getStringArrayListExtra("cla_paresLlaves"), commentRanges);
		readPairs(in.getStringArrayListExtra("cla_paresParentesis"), variationRanges);
		readPairs(in.getStringArrayListExtra("cla_paresJugadasNum"), moveNumberRanges);
		showComments = in.getBooleanExtra("cla_MostrarComentarios", false);
		variationsAtStart = in.getBooleanExtra("cla_VariantesPrincipio", false);
		backgroundColor = in.getIntExtra("cla_colorFondo", backgroundColor);
		// The sender's key has a space after "cla_".
		selectedPositionColor = in.getIntExtra("cla_ colorTemasPosElegida", selectedPositionColor);
		movesColor = in.getIntExtra("cla_colorJugadas", movesColor);
		moveNumbersColor = in.getIntExtra("cla_colorNumerosJugadas", moveNumbersColor);
		commentsColor = in.getIntExtra("cla_colorComentarios", commentsColor);
		variationsColor = in.getIntExtra("cla_colorVariantes", variationsColor);
		nagsColor = in.getIntExtra("cla_colorNAGs", nagsColor);
		int left = in.getIntExtra("cla_indIzq", -1);
		int right = in.getIntExtra("cla_indDcha", -1);
		// Taps inside comments and variations do not select main-line plies.
		ignoreCommentTouches = showComments || commentRanges.size() > 0 || variationRanges.size() > 0;
		// Computed from the raw movesText before any spans are added.
		plyOffset = firstPlyOffset(movesText);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(backgroundColor);
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		TextView title = new TextView(this);
		// Only the last part of the path is shown. An empty path gives an empty title.
		title.setText(new java.io.File(fileName).getName());
		title.setTextColor(movesColor);
		title.setPadding(10, 10, 10, 10);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes through the overridden finish, so the OK button sets the result the same
				// way the back key does.
				finish();
			}
		});
		bar.addView(ok);
		root.addView(bar);
		scrollView = new ScrollView(this);
		movesView = new TextView(this);
		// MoveTouchListener reads the touch point as layout coordinates: the padding goes on the scroll view
		scrollView.setPadding(10, 10, 10, 10);
		movesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		movesView.setTextColor(movesColor);
		movesView.setBackgroundColor(backgroundColor);
		// SPANNABLE makes getText return a Spannable, which highlightSelection needs in order to
		// move its span later.
		movesView.setText(colouredText(), TextView.BufferType.SPANNABLE);
		movesView.setOnTouchListener(new MoveTouchListener(this));
		scrollView.addView(movesView);
		root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		// Only a non-empty range that lies inside the text is highlighted and scrolled to.
		// Otherwise the screen opens with no selection.
		if (left >= 0 && right > left && right <= movesText.length()) {
			selectionStart = left;
			selectionEnd = right;
			cursorPosition = left;
			highlightSelection();
			final int offset = left;
			// Posted because getLayout is null until the view has been laid out for the first
			// time.
			scrollView.post(new Runnable() {
				public void run() {
					Layout layout = movesView.getLayout();
					if (layout != null) {
						int line = layout.getLineForOffset(offset);
						// Scrolls to the line above the selection, so one line of context shows
						// above it.
						if (line > 0) line--;
						// getTop adds the text view's position inside the scroll view to the
						// line's top within the layout.
						scrollView.scrollTo(0, layout.getLineTop(line) + movesView.getTop());
					}
				}
			});
		}
	}

	/**
	 * A missing extra gives "" so later code never sees null.
	 */
	static String stringExtra(Intent in, String key) {
		String s = in.getStringExtra(key);
		return s == null ? "" : s;
	}

	/** Fills a SparseIntArray from "key=value" strings. */
	static void readPairs(ArrayList<String> list, SparseIntArray out) {
		// A null list leaves the map empty.
		if (list == null) return;
		for (String p : list) {
			// Entries that do not split into exactly two parts, or that are not numbers, are
			// skipped. A repeated start offset keeps the later end.
			String[] kv = p.split("=");
			if (kv.length == 2) {
				try {
					out.put(Integer.parseInt(kv[0].trim()), Integer.parseInt(kv[1].trim()));
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	/**
	 * The ply number that MoveTouchListener would give position 0 of positionHistory: the first
	 * move "N." is ply 2N-1 and index 1, "N..." is ply 2N and index 2; so the offset is 2(N-1).
	 */
	static int firstPlyOffset(String text) {
		// Skips non-digit characters and jumps over whole {...} comments, so digits inside a
		// leading comment are not taken as the move number.
		int i = 0;
		while (i < text.length() && !Character.isDigit(text.charAt(i))) {
			if (text.charAt(i) == '{') {
				int e = text.indexOf('}', i);
				// An unclosed leading comment gives offset 0.
				if (e < 0) return 0;
				// Sets i to the closing brace, and the i++ below moves past it.
				i = e;
			}
			i++;
		}
		int e = i;
		while (e < text.length() && Character.isDigit(text.charAt(e))) e++;
		// Needs a run of digits followed by '.'. Otherwise the offset is 0. For "{c} 12... Nf6" N
		// is 12, so the offset is 22, and Black's ply 24 maps to index 2.
		if (e == i || e >= text.length() || text.charAt(e) != '.') return 0;
		try {
			// A run of digits too long for an int throws and gives 0.
			return 2 * (Integer.parseInt(text.substring(i, e)) - 1);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/** The moves text with colours for numbers, comments, variations and NAGs. */
	Spannable colouredText() {
		SpannableString sp = new SpannableString(movesText);
		int n = movesText.length();
		for (int k = 0; k < moveNumberRanges.size(); k++) {
			int s = moveNumberRanges.keyAt(k), e = moveNumberRanges.valueAt(k);
			// Ranges outside the text or empty ranges are skipped, so bad offsets from the caller
			// cannot throw here.
			if (s >= 0 && e <= n && s < e) sp.setSpan(new ForegroundColorSpan(moveNumbersColor), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		for (int k = 0; k < variationRanges.size(); k++) {
			// The +1 turns the inclusive end stored in the map into the exclusive end that setSpan
			// takes.
			int s = variationRanges.keyAt(k), e = variationRanges.valueAt(k) + 1;
			if (s >= 0 && e <= n && s < e) sp.setSpan(new ForegroundColorSpan(variationsColor), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		for (int k = 0; k < commentRanges.size(); k++) {
			int s = commentRanges.keyAt(k), e = commentRanges.valueAt(k) + 1;
			if (s >= 0 && e <= n && s < e) sp.setSpan(new ForegroundColorSpan(commentsColor), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// NAGs: $n tokens and suffix glyphs outside comments
		for (int i = 0; i < n; i++) {
			char c = movesText.charAt(i);
			// Characters inside comment ranges are never coloured as NAGs.
			if (inComment(i)) continue;
			if (c == '$') {
				// "$14" is coloured over 3 characters. A "$" with no digits after it is coloured
				// alone.
				int e = i + 1;
				while (e < n && Character.isDigit(movesText.charAt(e))) e++;
				sp.setSpan(new ForegroundColorSpan(nagsColor), i, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Setting i to e - 1 lets the loop's i++ go on right after the token.
				i = e - 1;
			} else if (c == '!' || c == '?') {
				int e = i;
				while (e < n && (movesText.charAt(e) == '!' || movesText.charAt(e) == '?')) e++;
				sp.setSpan(new ForegroundColorSpan(nagsColor), i, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				i = e - 1;
			}
		}
		return sp;
	}

	/**
	 * Inclusive test over every comment range, which colouredText repeats for each character of
	 * the text.
	 */
	boolean inComment(int offset) {
		for (int k = 0; k < commentRanges.size(); k++)
			if (offset >= commentRanges.keyAt(k) && offset <= commentRanges.valueAt(k)) return true;
		return false;
	}

	/** Marks selectionStart..selectionEnd with the selected-position colour (one mark at a time). */
	void highlightSelection() {
		if (movesView == null) return;
		CharSequence cs = movesView.getText();
		if (!(cs instanceof Spannable)) return;
		Spannable sp = (Spannable) cs;
		// Removes the old span first, so there is at most one highlight.
		if (selectionSpan != null) sp.removeSpan(selectionSpan);
		selectionSpan = null;
		// An empty or out-of-range selection leaves the text with no highlight.
		if (selectionStart >= 0 && selectionEnd <= sp.length() && selectionStart < selectionEnd) {
			selectionSpan = new BackgroundColorSpan(selectedPositionColor);
			sp.setSpan(selectionSpan, selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		movesView.invalidate();
	}

	/** The chosen ply as a positionHistory index, or -1. */
	int selectedIndex() {
		// A value of 0 or less means no move was tapped.
		if (selectedPly <= 0) return -1;
		// For example, with plyOffset 22 a tap on ply 24 gives index 2. Results outside 1..lastPly
		// give -1, so index 0 is never returned.
		int index = selectedPly - plyOffset;
		return index >= 1 && index <= lastPly ? index : -1;
	}

	@Override
	public void finish() {
		int index = selectedIndex();
		// With no valid index the result is RESULT_CANCELED and carries no extra.
		if (index >= 0) {
			Intent data = new Intent();
			data.putExtra(EXTRA_SELECTED_PLY, index);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		// The result has to be set before super.finish() for the caller to get it.
		super.finish();
	}
}
