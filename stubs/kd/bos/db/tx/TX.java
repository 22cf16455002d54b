/* Stand-in for the platform's transactions over the in-memory store (per thread). */
package kd.bos.db.tx;

import kd.bos.orm.impl.DataStore;

public class TX {
    private TX() {
    }

    /** A new transaction of its own, nested in none. */
    public static TXHandle requiresNew() {
        return new TXHandle(DataStore.beginTx(), true);
    }

    /** Joins the thread's open transaction, or starts one. */
    public static TXHandle required() {
        DataStore.Tx open = DataStore.currentTx();
        if (open != null) {
            return new TXHandle(open, false);
        }
        return new TXHandle(DataStore.beginTx(), true);
    }
}
