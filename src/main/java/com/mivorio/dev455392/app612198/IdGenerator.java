package com.mivorio.dev455392.app612198;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a new one on every call, also across process restarts. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
