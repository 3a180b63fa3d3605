/*
 * The two databases DatabaseHelper can open; each constant names its own file.
 */
package com.apptimize;

enum DbType {
    MAIN,
    CANCELLED
}
