package com.apptimize;

/**
 * The stored content of one experiment key, looked up by CallbackDispatcher for Dispatcher.contentUris.
 */
class ContentStore {
}
