/*
 * Counts up from 1 atomically, so concurrent callers never share an id until the int wraps.
 */
package com.valnetia.suaraheroml;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that differ for the life of the process, e.g. PendingIntent request codes. */
final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
