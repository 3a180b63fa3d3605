/*
 * A checked exception that carries only a detail message.
 */
package com.apptimize;

public class SdkException extends Exception
{
    private static final long serialVersionUID = -2067110583615592536L;

    public SdkException(final String detailMessage) {
        super(detailMessage);
    }
}
