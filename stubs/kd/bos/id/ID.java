/*
 * Stand-in for the platform's id generator: unique, increasing Long ids that carry their creation
 * time (milliseconds since 2020-01-01 in the high bits, a sequence in the low 22 bits).
 */
package kd.bos.id;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final long EPOCH = 1577836800000L;
    private static final int SEQ_BITS = 22;
    private static final AtomicLong LAST = new AtomicLong();

    private ID() {
    }

    public static long genLongId() {
        while (true) {
            long last = LAST.get();
            long base = (System.currentTimeMillis() - EPOCH) << SEQ_BITS;
            long next = Math.max(base, last + 1);
            if (LAST.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    /** The time at which the id was generated. */
    public static Date getCreateTime(long id) {
        return new Date((id >>> SEQ_BITS) + EPOCH);
    }
}
