/*
 * Runs the UCI isready handshake on its own thread: sends "isready", then polls the reader without
 * blocking until it reads "readyok", the stream ends with a null line, or 2000 ms of uptime pass.
 * It reports nothing back; its only visible effect is that the thread finishes, and an IOException
 * just ends it early.
 */
package app.packs.adminpgn;

import android.os.SystemClock;

import java.io.IOException;

final class EngineReadyWaiter implements Runnable {
    final UciEngine engine;

    EngineReadyWaiter(UciEngine eng) {
        this.engine = eng;
    }

    @Override
    public final synchronized void run() {
        try {
            boolean done = false;
            long start = SystemClock.uptimeMillis();
            engine.send("isready");

            String line = "";
            long current = SystemClock.uptimeMillis();
            long diff = current - start;

            while (!done && diff <= 2000L) {
                if (engine.reader.ready()) {
                    line = engine.reader.readLine();
                }
                if (line == null) {
                    done = true;
                }
                if (line != null && line.equals("readyok")) {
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
