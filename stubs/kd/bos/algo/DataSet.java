/* Stand-in for the platform's query result set: the rows of one query, iterable, closeable. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<DynamicObject>, AutoCloseable {
    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public Iterator<DynamicObject> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        // nothing held
    }
}
