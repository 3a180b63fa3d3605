/*
 * Declares an unchecked exception that can be built with or without a cause.
 */
package com.apptimize;

public class SdkException2 extends RuntimeException {
    public SdkException2() {
        super();
    }

    // Note: unchecked
    public SdkException2(Throwable cause) {
        super(cause);
    }
}
