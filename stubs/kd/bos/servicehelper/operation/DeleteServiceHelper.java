/* Stand-in for the platform's delete helper over the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the matching rows; gives how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    /** Deletes the rows of these ids. */
    public static void delete(MainEntityType type, Object[] pks) {
        DataStore.deleteByIds(type.getName(), pks);
    }
}
