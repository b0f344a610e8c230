/*
 * Hands out request codes from one counter for the whole process, starting at 1.
 */
package com.mivorio.dev794332.app950522;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each new, so no earlier PendingIntent is handed back. */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {}

    static int next() {
        // The counter is atomic, so two threads calling at once get different codes. It starts
        // again at 1 in each new process.
        return last.incrementAndGet();
    }
}
