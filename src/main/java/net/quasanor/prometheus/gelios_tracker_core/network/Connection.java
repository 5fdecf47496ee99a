/*
 * Runs one TCP session with a host and port and passes the server's lines on as strings. Connect
 * attempts and writes share a single-thread worker, so a write issued after connect runs once the
 * attempt ends and finds the new socket, while a write issued with no socket is dropped. The
 * socket and wanted fields are read and written by the caller, the worker and the reader thread,
 * which is why both are volatile.
 */
package net.quasanor.prometheus.gelios_tracker_core.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP client for the tracking server. Connecting and writing run in order on one worker thread,
 * off the caller's, and a reader thread hands each line from the server to the listener. It never
 * reconnects by itself.
 */
public class Connection {
    /**
     * Milliseconds for Socket.connect: 15 × 1000 = 15 s before the attempt fails with an
     * IOException.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final Charset CHARSET = Charset.forName("UTF-8");

    private final Logger logger = LoggerFactory.getLogger(Connection.class.getSimpleName());
    private final String host;
    private final int port;
    private final OnStreamListener listener;
    /**
     * Tasks run in queue order, so a pending connect holds back later writes for up to the
     * timeout.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    /**
     * Set by connect and cleared by close, so a connect still waiting when close runs gives up.
     */
    private volatile boolean wanted = false;

    public Connection(String host, int port, OnStreamListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    /**
     * wanted is set before the task is queued, so a close that runs before the task starts makes
     * it return at its first check.
     */
    public void connect() {
        wanted = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (socket != null || !wanted) {
                    return;
                }
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                } catch (IOException e) {
                    logger.debug("connect: " + e.getMessage());
                    // A failure leaves socket null and is reported from the worker thread, so a
                    // later connect can try again.
                    wanted = false;
                    listener.onError(e);
                    return;
                }
                // close ran during the blocking connect, so the new socket is closed unused and
                // the listener hears nothing.
                if (!wanted) {
                    closeQuietly(s);
                    return;
                }
                // Published before the reader starts, because the reader compares its own socket
                // with this field to tell its session from a replaced one.
                socket = s;
                Thread reader = new Thread(readLines(s), "Connection reader");
                reader.setDaemon(true);
                reader.start();
                // This runs after the reader has started, so a first server line can reach
                // onReadMessage before onConnected.
                listener.onConnected();
            }
        });
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public void write(String packet) {
        writeStringAndBytes(packet, null);
    }

    /**
     * Writes the header line, then the raw bytes that follow it.
     */
    public void writeStringAndBytes(final String header, final byte[] data) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Socket s = socket;
                if (s == null) {
                    return;
                }
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(header.getBytes(CHARSET));
                    if (data != null) {
                        out.write(data);
                    }
                    out.flush();
                } catch (IOException e) {
                    // The reader sees the closed socket and reports the lost connection.
                    logger.debug("write: " + e.getMessage());
                    closeQuietly(s);
                }
            }
        });
    }

    /**
     * The reader then reports onDisconnected.
     */
    public void close() {
        wanted = false;
        Socket s = socket;
        // Cleared before the close, so the reader's IOException from the closed socket finds the
        // field changed and is not reported as an error.
        socket = null;
        if (s != null) {
            closeQuietly(s);
        }
    }

    private Runnable readLines(final Socket s) {
        return new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), CHARSET));
                    String line;
                    // readLine gives null when the server ends the stream, which leads to
                    // onDisconnected.
                    while ((line = in.readLine()) != null) {
                        listener.onReadMessage(line);
                    }
                } catch (IOException e) {
                    // A socket that close() took away ended on purpose.
                    if (socket == s) {
                        error = e;
                    }
                }
                // Only the reader of the current socket clears the shared state, so a reader whose
                // socket was already replaced leaves a newer session alone.
                if (socket == s) {
                    socket = null;
                    wanted = false;
                    closeQuietly(s);
                }
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onDisconnected();
                }
            }
        };
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignore) {
        }
    }

    public interface OnStreamListener {
        void onConnected();

        void onDisconnected();

        void onReadMessage(String message);

        void onError(Throwable error);
    }
}
