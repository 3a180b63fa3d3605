/*
 * Told once for each fetched uri whether its key set was stored.
 */
package com.apptimize;

interface FetchListener {
    void onFetched(String uri, boolean success);
}
