package com.apptimize;

/**
 * The tracked entry of a single view, such as an AdapterView.
 */
class ViewEntry extends ActivityEntry {
}
