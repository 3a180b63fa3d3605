/*
 * Supplies the DatabaseHelper that the stores read their saved JSON values from.
 */
package com.apptimize;

interface ExperimentSource {
    DatabaseHelper getDatabase();
}
