/*
 * Makes a new RemoteConnection for each createSocket call, passing the uri, the handler and the
 * raw headers list through unchanged.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;

final class InitializerMessageCallback implements SocketFactory {
    InitializerMessageCallback(SdkInitializer owner) {
    }

    @Override
    public ByteStore createSocket(URI uri, SocketHandler handler, List headers) {
        return new RemoteConnection(uri, handler, headers);
    }
}
