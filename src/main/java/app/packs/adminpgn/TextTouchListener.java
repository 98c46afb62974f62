/*
 * Touch handler for a text view that maps a press to a word and picks the edit piece from it. On
 * ACTION_DOWN it finds the character offset under the finger and widens it to the surrounding
 * space-delimited word in annotationTextView's text. It looks the word up in symbolCodes, either
 * directly or through symbolAliases. A match sets editPiece and highlights the word's range; no
 * match leaves editPiece as it was, or sets it to "v" if it is empty.
 */
package app.packs.adminpgn;

import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

final class TextTouchListener implements android.view.View.OnTouchListener {
    final PrincipalActivity activity;

    TextTouchListener(PrincipalActivity principalActivity) {
        activity = principalActivity;
    }

    public final boolean onTouch(View view, MotionEvent event) {
        boolean found = false;
        // Every event is consumed because the method returns true. Lifts are ignored, and only
        // presses pick a word.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            // An empty editPiece is reset to "v" on every event other than a lift, including
            // moves.
            if (activity.editPiece.equals("")) activity.editPiece = "v";
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Layout layout = ((TextView)view).getLayout();
                int x = (int)event.getX();
                int y = (int)event.getY();
                if (layout != null) {
                    int line = layout.getLineForVertical(y);
                    int end = layout.getOffsetForHorizontal(line, x);
                    // Offsets above 25 go to showFenFieldsDialog instead of a word lookup. The offset
                    // comes from the touched view, but the words come from annotationTextView.
                    if (end >= 0) if (end > 25) activity.showFenFieldsDialog();
                    else {
                        String text = activity.annotationTextView.getText().toString().replace("\n", " ");
                        // An offset at or past the end, or on a space, steps back one to reach the
                        // preceding letter. For example, in "ab cd" an offset of 2 becomes 1.
                        if (end > 0 && (end >= text.length() || text.charAt(end) == ' ')) end--;
                        // expand the touched offset to the surrounding word
                        boolean startFound = false;
                        boolean inWord = false;
                        int start = end;
                        // Walks left. inWord turns true at the first letter, so spaces right under
                        // the finger are skipped. The walk stops on the first space after a
                        // letter, or at 0.
                        while (start > 0 && !startFound) {
                            if (text.charAt(start) == ' ') {
                                if (inWord) startFound = true;
                            } else
                                inWord = true;
                            if (!startFound) start--;
                        }

                        // Walks right from the offset until the first space after a letter, or to
                        // the end of the text. inWord carries over from the left walk.
                        boolean endFound = false;
                        while (end < text.length() && !endFound) {
                            if (text.charAt(end) == ' ') {
                                if (inWord) endFound = true;
                            } else
                                inWord = true;
                            if (!endFound) end++;
                        }

                        // start may sit on a space, hence the trim. For example, in "ab cd" an
                        // offset of 3 gives start 2 and end 5, and the word "cd".
                        String word = text.substring(start, end).trim();
                        if (activity.symbolCodes.containsKey(word)) {
                            activity.editPiece = (String) activity.symbolCodes.get(word);
                            found = true;
                        } else
                        if (activity.symbolAliases.containsKey(word)) {
                            activity.editPiece = (String) activity.symbolCodes.get(activity.symbolAliases.get(word));
                            found = true;
                        } else if (activity.editPiece.equals("")) activity.editPiece = "v";
                        // Only a match giving a piece other than empty or "v" is highlighted. The
                        // range comes from the two walks, and start may include the leading space.
                        if (found && !activity.editPiece.equals("") && !activity.editPiece.equals("v")) activity.highlightSymbol(start, end);
                    }
                }
            }
        }
        return true;
    }
}
