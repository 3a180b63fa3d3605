/*
 * Mutable holder of a single token string, which is null until assigned.
 */
package com.apptimize;

final class ClientConfigState {
    String token;
}
