/* Stand-in for the platform's basedata property: a field referring to a row of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** The entity name of the referred rows (null when not known). */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
