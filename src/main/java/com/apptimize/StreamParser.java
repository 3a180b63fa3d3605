/*
 * Base for parsers that turn an InputStream into a T. Each holds its ServerClient plus url,
 * version, body and endPoint fields, which start as null.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

abstract class StreamParser<T>
{
    final ServerClient serverClient;

    public String url;

    public String version;

    public String body;

    public String endPoint;

    StreamParser(final ServerClient serverClient)
    {
        super();
        this.serverClient = serverClient;
        this.url = null;
        this.version = null;
        this.body = null;
        this.endPoint = null;
    }

    public abstract T parse(InputStream stream) throws IOException;
}
