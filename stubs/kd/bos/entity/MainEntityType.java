/*
 * Stand-in for the platform's entity type: its properties are the fields declared for this name in
 * metadata/entities.properties and those that rows saved to the in-memory store under this name
 * have held, plus those of the row it was taken from.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.impl.DataStore;

public class MainEntityType implements IDataEntityType {
    private final String name;
    private final DynamicObject row;

    public MainEntityType(String name, DynamicObject row) {
        this.name = name == null ? "" : name.toLowerCase();
        this.row = row;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(DataStore.describe(name, row));
    }

    /** Properties by name (case-insensitive). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (IDataEntityProperty p : getProperties()) {
            map.put(p.getName(), p);
        }
        return map;
    }

    @Override
    public String toString() {
        return name;
    }
}
