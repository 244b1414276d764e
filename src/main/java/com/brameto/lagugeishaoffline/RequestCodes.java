package com.brameto.lagugeishaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents made with them are
 * never taken for one another.
 */
final class RequestCodes {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
