/*
 * Single-method callback; an implementation must move any UI work to the UI thread itself.
 */
package app.packs.adminpgn;

/**
 * Receives the engine output lines that BestMoveReader forwards ("info ... score ..." lines and the
 * final "bestmove" line), on the reader thread, never on the UI thread.
 */
interface EngineListener {
    void onLine(String line);
}
