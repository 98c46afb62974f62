/*
 * Same isready handshake as EngineReadyWaiter, started by startReadyWaitAlt into its own thread
 * field: it sends "isready" and waits at most 2000 ms of uptime for "readyok" or end of stream.
 */
package app.packs.adminpgn;

import android.os.SystemClock;

import java.io.IOException;

final class EngineReadyWaiterAlt implements Runnable {
    final UciEngine engine;

    EngineReadyWaiterAlt(UciEngine eng) {
        this.engine = eng;
    }

    @Override
    public final synchronized void run() {
        try {
            boolean done = false;
            long start = SystemClock.uptimeMillis();
            engine.send("isready");

            long current = SystemClock.uptimeMillis();
            long diff = current - start;
            String lastReadLine = "";

            // The loop polls with no sleep, so the thread keeps a core busy until one of the three
            // exits; when nothing is ready, the previously read line is checked again.
            while (!done && diff <= 2000L) {
                if (engine.reader.ready()) {
                    lastReadLine = engine.reader.readLine();
                }
                if (lastReadLine == null) {
                    done = true;
                }
                if (lastReadLine != null && lastReadLine.equals("readyok")) {
                    done = true;
                }
                current = SystemClock.uptimeMillis();
                diff = current - start;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
