/*
 * Runs an external UCI chess engine binary as a child process and exchanges newline-terminated
 * text commands with it over its standard input and output. start must succeed first, since it
 * opens the reader and writer every other method uses. Replies are read either inline, character
 * by character with a timeout (waitUciOk, readReadyOk), or on helper threads: the
 * EngineReadyWaiter classes for the isready handshake, and BestMoveReader, which forwards score
 * and bestmove lines to the listener while searching is true. The synchronized methods share this
 * object's lock, so a long readReadyOk holds up goDepth, close and the others until it returns.
 */
package app.packs.adminpgn;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

public final class UciEngine {
    /**
     * Must be set before start, which builds a File from it outside its try block.
     */
    public String enginePath;
    EngineListener listener;
    Process process;
    ProcessBuilder processBuilder;
    /**
     * BestMoveReader loops while this is true and clears it on a bestmove line; stopSearch only
     * sends stop while it is set.
     */
    public boolean searching = false;
    public boolean ready = false;
    public BufferedReader reader;
    public Thread firstReadyThread;
    public Thread secondReadyThread;
    public OutputStreamWriter writer;
    public Thread outputThread;

    public UciEngine(EngineListener listener) {
        this.listener = listener;
    }

    public final boolean start() {
        boolean result = false;
        // A missing file returns false without launching; a launch failure also returns false,
        // leaving reader and writer as they were.
        if (new File(enginePath).exists()) {
            try {
                processBuilder = new ProcessBuilder(enginePath);
                process = processBuilder.start();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                writer = new OutputStreamWriter(process.getOutputStream());
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    public final void startReadyWait() {
        if (reader != null) {
            firstReadyThread = new Thread(new EngineReadyWaiter(this));
            firstReadyThread.start();
        }
    }

    public final void startReadyWaitAlt() {
        if (reader != null) {
            secondReadyThread = new Thread(new EngineReadyWaiterAlt(this));
            secondReadyThread.start();
        }
    }

    /**
     * Appends the newline and flushes at once; write errors, including a null writer before start,
     * are only printed.
     */
    public final void send(String command) {
        try {
            writer.write(command + "\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setHash(int megabytes) {
        send("setoption name Hash value " + String.valueOf(megabytes));
    }

    public final void setThreads(int threads) {
        send("setoption name Threads value " + String.valueOf(threads));
    }

    public final void setMultiPv(int lineCount) {
        send("setoption name MultiPV value " + String.valueOf(lineCount));
    }

    public final synchronized void analyzeInfinite(String fen) {
        try {
            send("position fen " + fen);
            writer.write("go infinite\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String isReady() {
        try {
            writer.write("isready\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // -1111 means the write failed before anything was read; sendAndRead returns the same
            // value in that case.
            return "-1111";
        }
        return readReadyOk();
    }

    public final String sendAndRead(String input) {
        try {
            writer.write(input + "\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return "-1111";
        }
        return waitUciOk();
    }

    // Collects engine output until "uciok" shows up or 10 s pass without input
    private String waitUciOk() {
        boolean uciOk = false;
        new StringBuffer();
        String line = "";
        boolean timedOut = false;
        Long before = 0L;
        boolean timerStarted = false;
        try {
            before = Long.valueOf(SystemClock.uptimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        while (!uciOk) {
            boolean readOk = false;
            if (!timedOut) {
                try
                {
                    if (reader.ready()) {
                        // Reads one character at a time and checks all text so far after each, so
                        // the loop ends right after the "k" of uciok and leaves any later output
                        // unread.
                        line += (char) reader.read();
                        readOk = true;
                    } else {
                        // The timer starts at the first poll with no input ready and is never
                        // restarted, so the 10 s limit counts from that first idle poll even if
                        // more characters arrive afterwards.
                        if (!timerStarted) {
                            before = Long.valueOf(SystemClock.uptimeMillis());
                            timerStarted = true;
                        } else {
                            if (SystemClock.uptimeMillis() - before > 10000L) {
                                timedOut = true;
                            }
                        }
                    }
                    if (line != null && readOk && line.trim().toLowerCase(Locale.ENGLISH).contains("uciok")) {
                        uciOk = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            } else {
                break;
            }
        }

        // Returns all text read up to and including uciok, or an empty string on timeout or a read
        // error.
        if (uciOk) {
            return line;
        }
        return "";
    }

    public final synchronized void startOutputReader() {
        outputThread = new Thread(new BestMoveReader(this));
        outputThread.start();
    }

    // Returns "0|output" once "readyok" arrives, "1|output" on timeout or error
    public final synchronized String readReadyOk() {
        String line = "";
        boolean ok = false;
        boolean timedOut = false;
        Long before = 0L;
        boolean timerStarted = false;
        try {
            before = Long.valueOf(SystemClock.uptimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same character-by-character scan as waitUciOk, with a 4000 ms limit counted from the
        // first idle poll.
        while (!ok && !timedOut) {
            boolean readOk = false;
            try
            {
                if (reader.ready()) {
                    line += (char) reader.read();
                    readOk = true;
                } else {
                    if (!timerStarted) {
                        before = Long.valueOf(SystemClock.uptimeMillis());
                        timerStarted = true;
                    } else {
                        if (SystemClock.uptimeMillis() - before > 4000L) {
                            timedOut = true;
                        }
                    }
                }
                if (line != null && readOk && line.trim().toLowerCase(Locale.ENGLISH).contains("readyok")) {
                    ok = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // Output "info string x\nreadyok" gives "0|info string x\nreadyok"; a timeout after
        // partial output gives "1|" plus that text, and a null reader before start fails at once
        // with "1|".
        return ok ? "0|" + line : "1|" + line;
    }

    public final synchronized void goMoveTime(String position, int moveTimeMs) {
        send("position fen " + position);
        send("go movetime " + String.valueOf(moveTimeMs));
    }

    public final synchronized void goDepth(String position, int depth) {
        send("position fen " + position);
        send("go depth " + String.valueOf(depth));
    }

    public final synchronized void goPonder(String position, String ponderMove) {
        send("position fen " + position);
        send("go ponder " + ponderMove);
    }

    public final synchronized void stopSearch() {
        if (searching) {
            send("stop");
        }
    }

    public final synchronized void close() {
        if (process != null) {
            // Streams are closed before destroy, and process is set to null so a second close does
            // nothing.
            closeStreams();
            process.destroy();
            process = null;
        }
    }

    private synchronized void closeStreams() {
        if (process != null) {
            try {
                reader.close();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final synchronized void quit() {
        try {
            // quit only asks the engine to exit and leaves the process and streams open; close
            // still has to run to release them.
            send("quit");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setSyzygyPath(String path) {
        send("setoption name SyzygyPath value " + path);
    }
}
