/* Stand-in for the platform's drop-down field control; keeps the items set on it. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    /** Setup: a drop-down bound to this property (its items are the metadata items). */
    public ComboEdit(String key, IDataEntityProperty property) {
        super(key, property);
    }

    /** Replaces the items shown. */
    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<ComboItem>() : new ArrayList<>(items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
