/*
 * Receives an object event as the sender object and an integer action code.
 */
package com.apptimize;

interface ObjectListener {
    void onObjectEvent(Object sender, int action);
}
