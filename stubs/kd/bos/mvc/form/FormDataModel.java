/* Stand-in for the platform's form data model: one in-memory data row of the form's entity, with entry rows. */
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {
    private final String entityId;
    private DynamicObject dataEntity;

    public FormDataModel(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public synchronized DynamicObject getDataEntity() {
        if (dataEntity == null) {
            dataEntity = BusinessDataServiceHelper.newDynamicObject(entityId);
        }
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return getDataEntity().get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        getDataEntity().set(key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return getDataEntity().getDynamicObjectCollection(entryKey);
    }

    /** Removes the rows at these indexes; indexes outside the entry are skipped. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        if (rows == null || rows.length == 0) {
            return;
        }
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        int last = -1;
        for (int i = sorted.length - 1; i >= 0; i--) {
            int row = sorted[i];
            if (row != last && row >= 0 && row < entry.size()) {
                entry.remove(row);
            }
            last = row;
        }
    }
}
