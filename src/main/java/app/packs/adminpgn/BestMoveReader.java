package app.packs.adminpgn;

import android.util.Log;

import java.util.Locale;

/**
 * Forwards "score" info lines and the final "bestmove" line to the listener while engine.searching
 * is true. Other lines are dropped.
 */
final class BestMoveReader implements Runnable {
    final UciEngine engine;

    BestMoveReader(UciEngine engine) {
        this.engine = engine;
    }

    @Override
    public final synchronized void run() {
        try {
            String lastLine = "";
            boolean shouldReport = false;
            String outputLine = "";

            // The loop ends after a bestmove line clears searching, or when another thread clears
            // it.
            while (engine.searching) {
                boolean readLine = false;
                String line = outputLine;
                if (engine.reader.ready()) {
                    line = engine.reader.readLine();
                    readLine = true;
                }

                if (readLine && line != null && !line.equals("")) {
                    // A repeated line is skipped without reporting
                    if (line.equals(lastLine)) {
                        outputLine = line;
                        continue;
                    }
                    // Reported text is lower-cased. lastLine keeps the raw line, so the
                    // duplicate check compares original text.
                    outputLine = line.toLowerCase(Locale.UK);
                    if (outputLine.contains("bestmove")) {
                        // The bestmove line is still reported on this pass, and the loop then
                        // ends.
                        engine.searching = false;
                        lastLine = line;
                        shouldReport = true;
                    } else {
                        if (!outputLine.contains("score")) {
                            shouldReport = false;
                            outputLine = "";
                            lastLine = line;
                        } else {
                            lastLine = line;
                            shouldReport = true;
                        }
                    }
                } else {
                    // With no new line there is nothing new to report; the last line went to
                    // onLine when it was read.
                    outputLine = line;
                    shouldReport = false;
                    Thread.sleep(2);
                }

                if (shouldReport) {
                    engine.listener.onLine(outputLine);
                }
            }
        } catch (Exception e) {
            Log.w("Fallo leerLineas", e.getMessage());
            e.printStackTrace();
        }
    }
}
