/*
 * One callback for each image URI that ImageLoader hands off.
 */
package com.apptimize;

import java.net.URI;

/**
 * Asked by ImageLoader to fetch an image it cannot download itself.
 */
interface ImageRequestListener {
    void request(URI uri);
}
