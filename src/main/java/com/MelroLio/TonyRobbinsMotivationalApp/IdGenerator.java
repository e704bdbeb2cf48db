package com.MelroLio.TonyRobbinsMotivationalApp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives ids that are unique within the process, for example PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
