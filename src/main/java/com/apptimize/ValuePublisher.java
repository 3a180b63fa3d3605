/*
 * Reports a published id and value as a VALUE_PUBLISHED event through the Config reporter.
 */
package com.apptimize;

class ValuePublisher {
    final Config reporter;

    private ValuePublisher(Config reporter) {
        this.reporter = reporter;
    }

    public void publishValue(String id, String value) {
        // A null id reports nothing.
        if (id == null) {
            return;
        }

        if ("".equals(value)) {
            value = "";
        } else {
            // Any other value is encrypted with CryptoUtils.encryptWithPublicKey before it is
            // reported.
            value = CryptoUtils.encryptWithPublicKey(value);
        }

        reporter.report(ErrorCode.VALUE_PUBLISHED, new ErrorParams(reporter, id, value));
    }
}
