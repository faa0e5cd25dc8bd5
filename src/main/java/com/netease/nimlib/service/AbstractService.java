/*
 * Base of the SDK's services: hands out the transaction (the serial an answer carries back)
 * of each request.
 */
package com.netease.nimlib.service;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractService {
    private static final AtomicInteger transactions = new AtomicInteger();

    public static int getTransaction() {
        return transactions.incrementAndGet();
    }
}
