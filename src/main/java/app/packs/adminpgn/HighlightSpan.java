/*
 * Draws a span of move text over a filled rectangle in highlightColor, then redraws the text in
 * the mark color or the move color. getSize reports the plain text width, so the span takes the
 * same room as unhighlighted text and leaves the font metrics unchanged.
 */
package app.packs.adminpgn;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public final class HighlightSpan extends ReplacementSpan {
	final PrincipalActivity activity;

	public HighlightSpan(PrincipalActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
			Paint paint) {
		float textWidth = paint.measureText(text, start, end);
		float desplazamiento = 10 * activity.movesTextView.getTextSize() / 100;
		float y_desde = activity.movesTextView.getTextSize();
		float y_hasta = activity.movesTextView.getTextSize() * 1.2f;

		int iDif = Math.round(y_hasta - y_desde);
		RectF rect;
		// With text size 40 the offset is 4 and iDif is 8; a line shorter than 48 is filled from
		// top to bottom, otherwise the rectangle runs from top-4 to bottom-4.
		if ((bottom - top) < y_hasta)
			rect = new RectF(x, top, x + textWidth, bottom);
		else
			rect = new RectF(x, top - desplazamiento, x + textWidth, (bottom - iDif) + desplazamiento);

		paint.setColor(activity.highlightColor);

		canvas.drawRect(rect, paint);

		if (!activity.editing && activity.showMarks == true){
			if (activity.isMarked(start))
				paint.setColor(activity.markColor);
			else
				paint.setColor(activity.movesColor);
		}else
			paint.setColor(activity.movesColor);

		 canvas.drawText(text, start, end, x, y, paint);
	}

	@Override
	public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		return Math.round(paint.measureText(text, start, end));
	}
}
