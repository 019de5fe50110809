package com.music.ParmishVermaSongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Source of ids that are unique for the life of the process, such as PendingIntent request codes
 */
final class UniqueIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private UniqueIds() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
