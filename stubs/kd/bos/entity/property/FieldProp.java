/* Stand-in for the platform's plain field property: a name and the type of the value it holds. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private String name;
    private Class<?> propertyType;

    public FieldProp(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType == null ? String.class : propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
