/* Stand-in for the platform's entry property: a field holding a collection of rows. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntryProp extends FieldProp {
    public EntryProp(String name) {
        super(name, DynamicObjectCollection.class);
    }
}
