/* Stand-in for the platform's data model behind a form: the form's data row and its entry rows. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    Object getValue(String key);

    void setValue(String key, Object value);

    /** The rows of an entry; the collection is live. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    void deleteEntryRows(String entryKey, int[] rows);
}
