/*
 * Stand-in for the platform's save helper over the in-memory store: fills missing ids (entry rows
 * too) on the given rows and merges their set fields into the stored rows.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Saves the rows and gives them back (ids filled). */
    public static DynamicObject[] save(DynamicObject[] objs) {
        return DataStore.save(objs);
    }

    public static void update(DynamicObject[] objs) {
        DataStore.save(objs);
    }
}
