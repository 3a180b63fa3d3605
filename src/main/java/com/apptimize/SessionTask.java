package com.apptimize;

public interface SessionTask {
    long getElapsed();

    void pause();

    void start();

    void stop();
}
