package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's distributed lock: an in-process lock per key. A lock is held by the
 * DLock object that took it (taking it again through the same object nests); close() releases
 * whatever that object still holds.
 */
public class DLock implements AutoCloseable {

    /** Key -> the DLock object holding it. */
    private static final Map<String, DLock> OWNERS = new HashMap<String, DLock>();

    private final String key;
    private final String description;
    private int holds;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key) {
        return new DLock(key, "");
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Takes the lock if it is free now. */
    public boolean tryLock() {
        return tryLock(0L);
    }

    /** Takes the lock, waiting at most the given milliseconds. */
    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + Math.max(0L, waitMillis);
        synchronized (OWNERS) {
            while (!tryTake()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    OWNERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /** Releases one hold of the lock; does nothing when this object holds none. */
    public void unlock() {
        synchronized (OWNERS) {
            if (holds > 0 && OWNERS.get(key) == this) {
                holds--;
                if (holds == 0) {
                    OWNERS.remove(key);
                    OWNERS.notifyAll();
                }
            }
        }
    }

    @Override
    public void close() {
        synchronized (OWNERS) {
            if (holds > 0 && OWNERS.get(key) == this) {
                holds = 0;
                OWNERS.remove(key);
                OWNERS.notifyAll();
            }
        }
    }

    private boolean tryTake() {
        DLock owner = OWNERS.get(key);
        if (owner == null) {
            OWNERS.put(key, this);
            holds = 1;
            return true;
        }
        if (owner == this) {
            holds++;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "DLock[" + key + (description == null || description.isEmpty() ? "" : ", " + description) + "]";
    }
}
