/*
 * Scrolls the notation view so that the line holding a character offset of movesTextView appears
 * near the top, with one line of context above it.
 */
package app.packs.adminpgn;

import android.text.Layout;

final class ScrollToOffsetRunnable implements Runnable {

	final PrincipalActivity activity;
	private final int offset;

	ScrollToOffsetRunnable(PrincipalActivity activity, int offset) {
		this.activity = activity;
		this.offset = offset;
	}

	@Override
	public void run() {
		Layout layout = activity.movesTextView.getLayout();
		// getLayout returns null until the text view has been laid out, and then nothing scrolls.
		if (layout != null) {
			int lineIndex = layout.getLineForOffset(offset);
			if (lineIndex > 0) {
				lineIndex = lineIndex - 1;
			}
			int scrollY = layout.getLineTop(lineIndex);
			activity.notationScroll.smoothScrollTo(0, scrollY + activity.movesTextView.getTop());
		}
	}
}
