package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

abstract class StreamParser<T>
{
    final ServerClient serverClient;

    public String label;

    public String tag;

    public String source;

    public String format;

    StreamParser(final ServerClient serverClient)
    {
        super();
        this.serverClient = serverClient;
        this.label = null;
        this.tag = null;
        this.source = null;
        this.format = null;
    }

    public abstract T parse(InputStream stream) throws IOException;
}
