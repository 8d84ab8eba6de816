/*
 * Names threads as the prefix plus a counter starting at 1, so a prefix "pull-" yields pull-1,
 * pull-2 and so on.
 */
package com.ai.aif.msgframe.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 以给定前缀为线程命名
 */
public class ThreadFactoryImpl implements ThreadFactory {
    /**
     * Atomic so concurrent newThread calls never get the same number.
     */
    private final AtomicInteger index = new AtomicInteger(0);
    private final String prefix;

    public ThreadFactoryImpl(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, prefix + index.incrementAndGet());
    }
}
