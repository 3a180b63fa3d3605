/*
 * Runs RemoteConnection.connect on the executing thread and reports failures to the connection's
 * listener. ConnectException, SocketException, EOFException and SSLException become onClose with
 * code 0 and a message for each cause, and every other Exception goes to onException. The outer
 * catch covers RuntimeExceptions thrown by the listener callbacks or the logging, because the
 * inner catch of Exception already takes those thrown by connect.
 */
package com.apptimize;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

class ConnectionTask implements Runnable {
    final RemoteConnection owner;
    private static final String[] messages;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    ConnectionTask(final RemoteConnection connection) {
        this.owner = connection;
    }

    // Reverses the XOR obfuscation of the string literals
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    public void run() {
        try {
            try {
                this.owner.connect();
            } catch (final ConnectException e) {
                this.owner.listener.onClose(0, messages[8]);
            } catch (final SocketException e) {
                Logger.debugRemoteOnly(RemoteConnection.TAG, messages[3], e);
                this.owner.listener.onClose(0, messages[0]);
            } catch (final EOFException e) {
                Logger.debugRemoteOnly(RemoteConnection.TAG, messages[7]);
                this.owner.listener.onClose(0, messages[6]);
            } catch (final SSLException e) {
                Logger.debugRemoteOnly(RemoteConnection.TAG, messages[5], e);
                this.owner.listener.onClose(0, messages[4]);
            } catch (final Exception e) {
                Logger.debugRemoteOnly(RemoteConnection.TAG, messages[2], e);
                this.owner.listener.onException(e);
            }
        } catch (final RuntimeException e) {
            Logger.errorTaggedRemoteOnly(RemoteConnection.TAG, messages[1], e);
        }
    }
}
