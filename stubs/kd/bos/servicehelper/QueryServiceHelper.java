/*
 * Stand-in for the platform's query helper over the in-memory store: flat result rows keyed by
 * the selected names ("x.id as x" aliases, dotted paths into basedata and entries, "*" or empty
 * for all plain fields), ordered by "a,b desc", at most top rows.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters, null, 0, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return DataStore.query(entityName, selectFields, filters, orderBy, 0, -1);
    }

    /** top <= 0 gives every row. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        return DataStore.query(entityName, selectFields, filters, orderBy, 0, top);
    }

    /** The first result row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return DataStore.exists(entityName, filters);
    }

    /** Whether a row with this id exists. */
    public static boolean exists(String entityName, Object pk) {
        return DataStore.loadByIds(entityName, new Object[]{pk}).length > 0;
    }

    /** Ids of the matching rows, ordered, at most top (<= 0: all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return DataStore.queryPrimaryKeys(entityName, filters, orderBy, top);
    }
}
