/* Stand-in for the platform's basedata property: a field referring to a row of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name) {
        super(name, DynamicObject.class);
    }
}
