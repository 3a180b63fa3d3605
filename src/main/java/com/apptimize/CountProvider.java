package com.apptimize;

class CountProvider {
    final Session clock;

    CountProvider(Session clock) {
        this.clock = clock;
    }
}
