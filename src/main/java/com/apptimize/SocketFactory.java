/*
 * Creates a ByteStore for a URI, with a handler receiving its events and extra header lines.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;

interface SocketFactory {
    ByteStore createSocket(URI uri, SocketHandler handler, List headers);
}
