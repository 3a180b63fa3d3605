package com.apptimize;

public interface ValueLookup {
    Object get(String valueName);
}
