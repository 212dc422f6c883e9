package com.mivorio.dev614087.app999747;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for PendingIntents, each one new while the process lives, so no two PendingIntents replace each other.
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodeGenerator() {
    }

    /**
     * The first code is 1. The counter is atomic, so concurrent callers never get the same code.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
