/*
 * Stand-in for the platform's transaction handle: markRollback() makes the transaction undo its
 * writes to the in-memory store when it ends. A handle that joined an open transaction marks that
 * one, and its close does not end it.
 */
package kd.bos.db.tx;

import kd.bos.orm.impl.DataStore;

public class TXHandle implements AutoCloseable {
    private final DataStore.Tx tx;
    private final boolean owner;
    private boolean closed;

    TXHandle(DataStore.Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.markRollback();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            DataStore.endTx(tx);
        }
    }
}
