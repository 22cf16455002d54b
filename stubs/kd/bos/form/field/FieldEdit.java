/* Stand-in for the platform's field control: enabled per entry row, bound to its entity property. */
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private final Map<Integer, Boolean> rowEnable = new HashMap<>();
    private final IDataEntityProperty property;

    public FieldEdit(String key) {
        this(key, null);
    }

    /** Setup: a field bound to this property (e.g. a drop-down property with its items). */
    public FieldEdit(String key, IDataEntityProperty property) {
        super(key);
        this.property = property;
    }

    /** Enables or disables the field on one entry row (the key names the field). */
    public void setEnable(String key, boolean enable, int row) {
        rowEnable.put(row, enable);
    }

    /** The property given at setup, else the property of the view's entity with this control's key, or null. */
    public IDataEntityProperty getProperty() {
        if (property != null) {
            return property;
        }
        if (getView() == null || getView().getEntityId() == null) {
            return null;
        }
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(getView().getEntityId()).getProperties()) {
            if (property != null && getKey().equalsIgnoreCase(property.getName())) {
                return property;
            }
        }
        return null;
    }
}
