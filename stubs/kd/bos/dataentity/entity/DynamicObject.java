/*
 * Stand-in for the platform's dynamic data row (in-memory, schema-less): a row of an entity name
 * holding named values. Property names are case-insensitive. A basedata field holds an id or a
 * DynamicObject; an entry (or multi-select basedata) field holds a DynamicObjectCollection.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.DataStore;

public class DynamicObject extends DataEntityBase {
    /** Entity name; for entry rows "parentType.field". */
    private final String typeName;
    /** lower-case name -> value, in the order first set. */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** lower-case name -> the name as first written. */
    private final Map<String, String> names = new LinkedHashMap<>();
    /** For a row handed out by a load: the names set since (null for a row not loaded). */
    private java.util.Set<String> dirty;

    /** Makes an empty row of the given entity (or entry type) name. */
    public DynamicObject(String typeName) {
        this.typeName = typeName == null ? "" : typeName.toLowerCase();
    }

    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase();
    }

    /** The names of the properties this row holds, in the order they were first set. */
    public List<String> propertyNames() {
        return new ArrayList<>(names.values());
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || DataStore.knowsProperty(typeName, name);
    }

    public void set(String name, Object value) {
        String k = key(name);
        if (!names.containsKey(k)) {
            names.put(k, name.trim());
        }
        values.put(k, value);
        if (dirty != null) {
            dirty.add(k);
        }
    }

    /** Stand-in: the store marks the rows a load hands out; set() then records what changes. */
    public void markLoaded() {
        dirty = new java.util.HashSet<>();
    }

    public boolean isLoaded() {
        return dirty != null;
    }

    /** Whether saving writes this property: any of a row not loaded; else set since, or entries. */
    public boolean isChanged(String name) {
        String k = key(name);
        return dirty == null || dirty.contains(k) || "id".equals(k) || values.get(k) instanceof Collection;
    }

    /** The value held under name; a dotted name not held as such walks into basedata and entries. */
    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k) || k.indexOf('.') < 0) {
            return values.get(k);
        }
        String[] segs = k.split("\\.");
        Object cur = this;
        for (String seg : segs) {
            if (cur instanceof Collection) {
                Collection<?> c = (Collection<?>) cur;
                cur = c.isEmpty() ? null : c.iterator().next();
            }
            if (cur instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) cur;
                Object v = d.values.get(seg);
                if (v == null && !d.values.containsKey(seg) && !"id".equals(seg)) {
                    return null;
                }
                cur = v;
            } else if (cur != null && "id".equals(seg)) {
                // an id held in place of the basedata row: its id is itself
                continue;
            } else {
                return null;
            }
        }
        return cur;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return toNumber(v);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                return new SimpleDateFormat(p).parse(s);
            } catch (ParseException ignore) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * The basedata row of a field. When the field holds only an id, the row is loaded from the
     * store if the field's basedata entity is known (a row of it was once saved into that field);
     * otherwise null.
     */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v == null || v instanceof Collection) {
            return null;
        }
        return DataStore.loadReferenced(typeName, name, v);
    }

    /** The collection of a field, never null: an empty one is created and kept when unset. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(typeName + "." + key(name));
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    coll.add((DynamicObject) o);
                }
            }
        }
        set(name, coll);
        return coll;
    }

    /** The primary key `id`; 0L for a row not saved yet. */
    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public kd.bos.dataentity.metadata.IDataEntityType getDataEntityType() {
        return new MainEntityType(typeName, this);
    }

    public MainEntityType getDynamicObjectType() {
        return new MainEntityType(typeName, this);
    }

    private static BigDecimal toNumber(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof DynamicObject) {
            return toNumber(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(s);
    }

    @Override
    public String toString() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : names.entrySet()) {
            m.put(e.getValue(), values.get(e.getKey()));
        }
        return typeName + m;
    }
}
