/* Stand-in for the platform's drop-down (combo) property: a text field with a list of items. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, List<ValueMapItem> items) {
        super(name, String.class);
        if (items != null) {
            comboItems.addAll(items);
        }
    }

    /** The items in metadata order. */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
