/*
 * Pools blank PendingStateChange objects to be filled through update; the caller picks the initial
 * and maximum sizes.
 */
package com.norlaren.android.advisor.states;

public class PendingStateChangePool  extends ObjectPool<PendingStateChange> {
    public PendingStateChangePool(int initialSize, int maxSize) {
        super(initialSize, maxSize);
    }

    @Override
    protected PendingStateChange createInstance() {
        return new PendingStateChange();
    }
}
