/*
 * Speaks the client side of the websocket protocol: open() starts a thread that dials the server,
 * performs the upgrade handshake and then loops reading frames, handing messages, closes and
 * failures to the Callback listener. write and append send binary and text frames from any thread
 * through sendFrame, which shares the instance lock with close and the handshake write. Each
 * open() replaces attempt, so the thread of an older attempt closes its own socket and reports
 * nothing. close() only sends the close frame; the reading thread finishes the shutdown when the
 * server answers or a 3 second read timeout fires.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import android.util.Base64;

/**
 * A websocket client connection (RFC 6455) over a plain or TLS socket.
 */
class RemoteConnection implements ByteStore {
    static final String TAG = RemoteConnection.class.getSimpleName();
    /**
     * Fixed GUID that RFC 6455 has the server append to the client's key before hashing; used to
     * check the Sec-WebSocket-Accept header.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    final Callback listener;
    private final URI uri;
    /**
     * Extra request header lines, each written with its toString() after the standard headers.
     */
    private final List headers;
    /**
     * One generator supplies both the handshake nonce and each frame's mask.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * The current attempt's socket and output stream, published once it connects and cleared by
     * open() or closeSocket; both are read and written under the instance lock.
     */
    private Socket socket;
    private OutputStream out;
    /**
     * Set once our close frame is sent, so an IOException in the reader counts as the end of the
     * closing handshake rather than a failure; reset for each new socket.
     */
    private boolean closing;
    // The thread of the latest open(): events are reported only for its socket
    private Thread attempt;

    RemoteConnection(URI uri, Callback listener, List headers) {
        this.uri = uri;
        this.listener = listener;
        this.headers = headers;
    }

    // Closes the socket before, which from now on reports nothing
    public void open() {
        // The thread is created outside the lock; under the lock the old socket gets its close
        // frame and the fields are cleared before the new thread exists as attempt.
        Thread thread = new Thread(new ConnectionTask(this), TAG);
        synchronized (this) {
            close();
            attempt = thread;
            socket = null;
            out = null;
        }
        // Started outside the lock; connectSocket checks attempt again before publishing its
        // socket.
        thread.start();
    }

    /**
     * Compares with the calling thread, so it means something only on a thread started by open().
     */
    private synchronized boolean isCurrent() {
        return attempt == Thread.currentThread();
    }

    // Starts the closing handshake; the reading thread closes the socket when the server answers
    public synchronized void close() {
        // No socket yet, or the close frame was already sent: repeated calls send a single frame.
        if (socket == null || closing) {
            return;
        }
        closing = true;
        try {
            // Close frame (opcode 8) with two status bytes, read big-endian as readFrames does: 3
            // * 256 + 232 = 1000.
            sendFrame(8, new byte[]{3, (byte) 232});
            // Bounds how long the reader waits for the server's reply; the timeout surfaces as an
            // IOException in connectSocket, which then reports 1006.
            socket.setSoTimeout(3000);
        } catch (IOException e) {
            // Sending failed, so no reply can come: the socket is dropped at once.
            closeSocket(socket);
        }
    }

    private synchronized void closeSocket(Socket connection) {
        try {
            connection.close();
        } catch (IOException e) {
            Logger.debugRemoteOnly(TAG, "", e);
        }
        // Fields are cleared only when they still hold this connection, so an older thread closing
        // its own socket leaves a newer one untouched.
        if (socket == connection) {
            socket = null;
            out = null;
        }
    }

    public void write(byte[] bytes) {
        // Opcode 2: one binary frame.
        send(2, bytes);
    }

    public void append(byte[] bytes) {
        // Opcode 1: one text frame; the bytes are sent as given, without checking that they are
        // UTF-8.
        send(1, bytes);
    }

    public Callback getHandle() {
        return listener;
    }

    /**
     * Failures, including the not-connected case, go to the listener instead of the caller.
     */
    private void send(int opcode, byte[] bytes) {
        try {
            sendFrame(opcode, bytes);
        } catch (IOException e) {
            listener.onException(e);
        }
    }

    private synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        // No stream before the connection is published or after closeSocket, reported as an
        // IOException carrying TAG.
        if (out == null) {
            throw new IOException(TAG);
        }
        // The whole frame is built in memory and written in one call under the lock, so frames
        // from different threads never interleave.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // FIN bit plus opcode: every frame sent is complete, never fragmented.
        frame.write(0x80 | opcode);
        int length = payload.length;
        // The 0x80 bit in the length byte marks the payload as masked, which a client must do.
        // Example: 300 bytes is too long for the 7-bit form, so it writes 0xFE, then 0x01 and
        // 0x2C, since 300 = 1 * 256 + 44.
        if (length < 126) {
            frame.write(0x80 | length);
        } else if (length < 65536) {
            frame.write(0x80 | 126);
            frame.write(length >>> 8);
            frame.write(length);
        } else {
            frame.write(0x80 | 127);
            // Eight bytes, most significant first; write keeps only the low 8 bits of each shifted
            // value.
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) length >>> shift));
            }
        }
        // A fresh random mask per frame; each payload byte is XORed with mask[i % 4].
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < length; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    /**
     * Failures of an attempt that a later open() replaced are swallowed, so only the current
     * attempt reports to the caller.
     */
    void connect() throws Exception {
        try {
            connectSocket();
        } catch (Exception e) {
            if (isCurrent()) {
                throw e;
            }
        }
    }

    private void connectSocket() throws Exception {
        // wss and https select TLS; an explicit port wins, else 443 or 80.
        boolean secure = "wss".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
        // The blocking connect runs outside the lock so sends and close() on other threads are not
        // held up.
        Socket connection = secure ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port)
                : new Socket(uri.getHost(), port);
        DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
        // The socket is published only if no newer open() ran meanwhile; otherwise it is dropped
        // without any report.
        synchronized (this) {
            if (attempt != Thread.currentThread()) {
                connection.close();
                return;
            }
            socket = connection;
            out = connection.getOutputStream();
            // A fresh socket starts with no close pending.
            closing = false;
        }

        // Sixteen random bytes, Base64 without line breaks, form the Sec-WebSocket-Key.
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
        // An empty path becomes the root path; the raw query is kept exactly as it came in the
        // URI.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        StringBuilder request = new StringBuilder();
        // Host always carries the port, even a default one.
        request.append("GET ").append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(uri.getHost()).append(':').append(port).append("\r\n")
                .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                .append("Sec-WebSocket-Version: 13\r\n");
        for (Object header : headers) {
            request.append(header).append("\r\n");
        }
        request.append("\r\n");
        // Written under the lock that sendFrame holds, so no frame bytes can land inside the
        // request.
        synchronized (this) {
            OutputStream stream = connection.getOutputStream();
            stream.write(request.toString().getBytes(StandardCharsets.UTF_8));
            stream.flush();
        }

        StatusLine status = StatusLine.parse(readLine(in));
        // Any status but 101 fails the attempt, with the status line as the message.
        if (status.code != 101) {
            throw new ProtocolException(status.toString());
        }
        // The server must answer with Base64 of SHA-1 over the key joined with ACCEPT_GUID.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.UTF_8));
        String expected = Base64.encodeToString(digest, Base64.NO_WRAP);
        boolean accepted = false;
        // Header lines are read up to the blank line; the last Sec-WebSocket-Accept line decides,
        // matched by name case-insensitively, and without one the handshake is rejected.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accepted = line.substring(colon + 1).trim().equals(expected);
            }
        }
        if (!accepted) {
            throw new ProtocolException(TAG);
        }
        try {
            // A replaced attempt skips onConnected; readFrames then returns at its first frame.
            if (isCurrent()) {
                listener.onConnected();
            }
            readFrames(in, connection);
        } catch (IOException e) {
            synchronized (this) {
                if (!closing || socket != connection) {
                    throw e;
                }
            }
            closeSocket(connection);
            listener.onClose(1006, "");
        } finally {
            closeSocket(connection);
        }
    }

    private void readFrames(DataInputStream in, Socket connection) throws IOException {
        // Collects the data frames of one message until one with the FIN bit arrives; messageType
        // is the opcode of the message's first frame.
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageType = 0;
        while (true) {
            int first = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            int opcode = first & 0x0F;
            // 7-bit length, where 126 and 127 mean a 16-bit or 64-bit big-endian length follows.
            long length = second & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = null;
            // Server frames normally come unmasked; a masked one is unmasked the same way
            // sendFrame masks.
            if ((second & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
            }
            // The whole frame is consumed before this check, and a replaced attempt stops here
            // without reporting anything.
            if (!isCurrent()) {
                return;
            }
            if (opcode == 8) {
                // The status code is the first two payload bytes, or 1005 when the frame has none;
                // the rest is the UTF-8 reason.
                int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                synchronized (this) {
                    // The code is echoed only when the server closed first; if our close went out,
                    // this frame is its answer.
                    if (!closing) {
                        sendFrame(8, payload.length >= 2 ? new byte[]{payload[0], payload[1]} : new byte[0]);
                    }
                }
                closeSocket(connection);
                listener.onClose(code, reason);
                return;
            } else if (opcode == 9) {
                // A ping is answered with a pong carrying the same payload; control frames skip
                // the message buffer, so they may arrive between fragments without disturbing it.
                sendFrame(10, payload);
                continue;
            } else if (opcode == 10) {
                continue;
            } else if (opcode != 0) {
                messageType = opcode;
                message.reset();
            }
            message.write(payload);
            // On the final frame, text (opcode 1) is decoded as UTF-8 and any other type is
            // delivered as bytes.
            if ((first & 0x80) != 0) {
                if (messageType == 1) {
                    listener.onString(new String(message.toByteArray(), StandardCharsets.UTF_8));
                } else {
                    listener.onBytes(message.toByteArray());
                }
                message.reset();
            }
        }
    }

    /**
     * Reads bytes up to LF, drops every CR and decodes UTF-8; end of stream before LF throws
     * EOFException, which also ends a handshake cut short.
     */
    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
