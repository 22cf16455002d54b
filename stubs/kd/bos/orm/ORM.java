/* Stand-in for the platform's ORM entry point: queries over the in-memory store. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /**
     * Rows of entityName matching the filters, ordered by orderBys, paged: pageSize rows of page
     * pageIndex (0-based). A pageSize <= 0 gives every row.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int pageSize, int pageIndex) {
        int skip = pageSize > 0 ? pageSize * Math.max(0, pageIndex) : 0;
        return new DataSet(DataStore.query(entityName, selectFields, filters, orderBys, skip, pageSize));
    }
}
