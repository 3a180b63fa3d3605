/*
 * When run, clears the owner's shared atomic reference by setting it to null.
 */
package com.apptimize;

class ClearAtomicRunnable implements Runnable {

    final ReferenceHolder owner;

    ClearAtomicRunnable(ReferenceHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.reference.set(null);
    }
}
