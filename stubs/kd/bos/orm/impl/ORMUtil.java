/* Stand-in for the platform's ORM helpers: turns a query result set into a collection of rows. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORMUtil {
    private ORMUtil() {
    }

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        DynamicObjectCollection coll = new DynamicObjectCollection(entityName);
        if (ds != null) {
            for (DynamicObject row : ds) {
                coll.add(row);
            }
            ds.close();
        }
        return coll;
    }
}
