/*
 * Thread-safe FIFO that holds at most capacity items and drops the oldest one when full.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

class BoundedQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // Example: with capacity 3 holding a, b and c, adding d removes a first, leaving b, c, d.
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    // Hands back the queued items and empties the queue
    synchronized Iterable<T> getAll() {
        List<T> all = new ArrayList<>(items);
        items.clear();
        return all;
    }
}
