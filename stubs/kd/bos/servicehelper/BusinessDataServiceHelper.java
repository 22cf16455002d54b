/*
 * Stand-in for the platform's business-data loader over the in-memory store. Loaded rows are
 * copies holding every stored field (the select list does not narrow them), entries and basedata
 * included; editing them changes nothing until they are saved.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** A new, empty, unsaved row of the entity (its id is set when it is saved). */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.load(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.load(entityName, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                       int top) {
        return DataStore.load(entityName, filters, orderBy, top);
    }

    /** The rows of these ids, in the order given; ids with no row are skipped. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return DataStore.loadByIds(type.getName(), pks);
    }

    /** Matching rows by primary key, in load order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : DataStore.load(entityName, filters, null, -1)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    /** The row of this id, or null. */
    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return loadSingle(pk, type.getName());
    }

    /** The row of this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        DynamicObject[] rows = DataStore.loadByIds(entityName, new Object[]{pk});
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    /** The first matching row, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] rows = DataStore.load(entityName, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }
}
