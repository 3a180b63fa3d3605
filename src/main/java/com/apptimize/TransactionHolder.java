/*
 * Exposes the Android TransactionTooLargeException class object through a static field.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

class TransactionHolder {
    public static Class<TransactionTooLargeException> type = TransactionTooLargeException.class;

}
