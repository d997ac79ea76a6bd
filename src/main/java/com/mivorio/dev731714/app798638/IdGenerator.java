/*
 * Hands out request codes from one shared atomic counter, so calls from any thread each get the
 * next value.
 */
package com.mivorio.dev731714.app798638;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes for PendingIntents.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        // Returns the incremented value, so the first code is 1; after Integer.MAX_VALUE it wraps
        // to Integer.MIN_VALUE.
        return lastId.incrementAndGet();
    }
}
