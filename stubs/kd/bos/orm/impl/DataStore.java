/*
 * Stand-in for the platform's database of business rows: one in-memory table per entity name
 * (lower-cased), rows keyed by their Long `id`. An entity's type holds the fields the program declares
 * for it (resource metadata/entities.properties, read when the type is first described) and, per
 * entity (and entry) type, the properties saved rows have held and, for basedata fields, the entity of
 * the rows saved into them. It keeps copies: callers never hold a stored row.
 * A basedata field saved with a DynamicObject is kept as a reference (entity, id, copy); loading
 * gives the stored row of that id when there is one, else the copy. A field saved with only an id
 * is resolved the same way once the store knows that field's basedata entity (a declared basedata
 * field gives a row of its id even when none is stored); otherwise it stays an id (getDynamicObject
 * then gives null).
 * Writes made inside a transaction (TX) are journalled so that a rolled-back one is undone.
 * The host empties it with clear().
 */
package kd.bos.orm.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Object LOCK = DataStore.class;
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, LinkedHashMap<String, PropInfo>> TYPES = new HashMap<>();
    private static Properties declaredFields;
    private static final ThreadLocal<Deque<Tx>> TX_STACK = new ThreadLocal<Deque<Tx>>() {
        @Override
        protected Deque<Tx> initialValue() {
            return new ArrayDeque<>();
        }
    };
    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");
    private static final int MAX_DEPTH = 4;

    private DataStore() {
    }

    /** What the store has learned about one property of a type. */
    private static final class PropInfo {
        final String name;
        Class<?> type;
        String refEntity;
        boolean collection;
        /** Declared in metadata/entities.properties: saved rows do not change it. */
        boolean declared;

        PropInfo(String name) {
            this.name = name;
        }
    }

    /** A stored basedata value: the entity and id it refers to, and a copy as it was saved. */
    private static final class Ref {
        final String entity;
        final Long id;
        final DynamicObject snapshot;

        Ref(String entity, Long id, DynamicObject snapshot) {
            this.entity = entity;
            this.id = id;
            this.snapshot = snapshot;
        }
    }

    /** One transaction: the rows as they were before each write made in it. */
    public static final class Tx {
        private final List<Object[]> undo = new ArrayList<>();
        private boolean rollback;

        public void markRollback() {
            rollback = true;
        }
    }

    /** A row being matched: the stored row and, when the query walks an entry, one entry row. */
    private static final class Ctx {
        final DynamicObject row;
        final String entryKey;
        final DynamicObject element;

        Ctx(DynamicObject row, String entryKey, DynamicObject element) {
            this.row = row;
            this.entryKey = entryKey;
            this.element = element;
        }
    }

    /** One item of a select list: a path and the name it is given in the result. */
    private static final class Sel {
        final String path;
        final String alias;

        Sel(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    // ------------------------------------------------------------------ host setup

    /** Empties the store: every row and all that was learned about the entities. */
    public static void clear() {
        synchronized (LOCK) {
            TABLES.clear();
            TYPES.clear();
        }
        TX_STACK.get().clear();
    }

    // ------------------------------------------------------------------ writes

    /** Saves rows: fills missing ids (entry rows too), merges the fields set into stored rows. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new DynamicObject[0];
        }
        synchronized (LOCK) {
            for (DynamicObject o : objs) {
                if (o != null) {
                    saveOne(o);
                }
            }
        }
        return objs;
    }

    private static void saveOne(DynamicObject o) {
        String entity = typeOf(o);
        Long id = idOf(o.get("id"));
        if (id == null || id == 0L) {
            id = ID.genLongId();
        }
        o.set("id", id);
        LinkedHashMap<Long, DynamicObject> table = table(entity);
        DynamicObject old = table.get(id);
        DynamicObject row = new DynamicObject(entity);
        if (old != null) {
            for (String n : old.propertyNames()) {
                row.set(n, old.get(n));
            }
        }
        // a loaded row writes back only what was set since the load (and its entries), as the
        // platform updates only the dirty fields: values another writer stored meanwhile stay
        DynamicObject changes = o;
        if (old != null && o.isLoaded()) {
            changes = new DynamicObject(entity);
            for (String n : o.propertyNames()) {
                if (o.isChanged(n)) {
                    changes.set(n, o.get(n));
                }
            }
        }
        copyIn(changes, row, entity);
        table.put(id, row);
        journal(entity, id, old);
    }

    private static void copyIn(DynamicObject src, DynamicObject target, String type) {
        for (String n : src.propertyNames()) {
            Object v = src.get(n);
            learn(type, n, v);
            target.set(n, storeValue(v, type, n));
        }
    }

    private static Object storeValue(Object v, String type, String name) {
        if (isRowCollection(v)) {
            String rowType = type + "." + name.toLowerCase();
            DynamicObjectCollection out = new DynamicObjectCollection(rowType);
            for (Object o : (Collection<?>) v) {
                DynamicObject e = (DynamicObject) o;
                Long eid = idOf(e.get("id"));
                if (eid == null || eid == 0L) {
                    eid = ID.genLongId();
                }
                e.set("id", eid);
                DynamicObject se = new DynamicObject(rowType);
                copyIn(e, se, rowType);
                out.add(se);
            }
            return out;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return new Ref(typeOf(d), idOf(d.get("id")), plainCopy(d, 0));
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static boolean isRowCollection(Object v) {
        if (v instanceof DynamicObjectCollection) {
            return true;
        }
        if (!(v instanceof Collection) || ((Collection<?>) v).isEmpty()) {
            return false;
        }
        for (Object o : (Collection<?>) v) {
            if (!(o instanceof DynamicObject)) {
                return false;
            }
        }
        return true;
    }

    private static DynamicObject plainCopy(DynamicObject d, int depth) {
        DynamicObject c = new DynamicObject(typeOf(d));
        for (String n : d.propertyNames()) {
            Object v = d.get(n);
            if (v instanceof DynamicObject) {
                v = depth < MAX_DEPTH ? plainCopy((DynamicObject) v, depth + 1) : ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dc = new DynamicObjectCollection(src.getRowType());
                for (DynamicObject e : src) {
                    dc.add(plainCopy(e, depth + 1));
                }
                v = dc;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.set(n, v);
        }
        return c;
    }

    private static void learn(String type, String name, Object v) {
        LinkedHashMap<String, PropInfo> props = props(type);
        String k = name.toLowerCase();
        PropInfo p = props.get(k);
        if (p == null) {
            p = new PropInfo(name);
            props.put(k, p);
        }
        if (v == null || p.declared) {
            return;
        }
        if (v instanceof DynamicObject) {
            p.refEntity = typeOf((DynamicObject) v);
            p.type = DynamicObject.class;
        } else if (isRowCollection(v)) {
            p.collection = true;
            p.type = DynamicObjectCollection.class;
        } else if (p.refEntity == null && !p.collection) {
            p.type = v.getClass();
        }
    }

    /** Deletes the rows matching the filters; gives how many. */
    public static int delete(String entity, QFilter[] filters) {
        synchronized (LOCK) {
            String e = lower(entity);
            LinkedHashMap<Long, DynamicObject> table = table(e);
            List<Long> ids = new ArrayList<>();
            for (Map.Entry<Long, DynamicObject> en : table.entrySet()) {
                if (matches(filters, new Ctx(en.getValue(), null, null))) {
                    ids.add(en.getKey());
                }
            }
            return deleteIds(e, ids.toArray());
        }
    }

    /** Deletes the rows of these ids; gives how many were there. */
    public static int deleteByIds(String entity, Object[] ids) {
        synchronized (LOCK) {
            return deleteIds(lower(entity), ids);
        }
    }

    private static int deleteIds(String entity, Object[] ids) {
        if (ids == null) {
            return 0;
        }
        LinkedHashMap<Long, DynamicObject> table = table(entity);
        int n = 0;
        for (Object o : ids) {
            Long id = idOf(o);
            DynamicObject old = id == null ? null : table.remove(id);
            if (old != null) {
                journal(entity, id, old);
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ transactions

    /** Starts a new transaction on this thread. */
    public static Tx beginTx() {
        Tx t = new Tx();
        TX_STACK.get().push(t);
        return t;
    }

    /** The thread's innermost open transaction, or null. */
    public static Tx currentTx() {
        return TX_STACK.get().peek();
    }

    /** Ends a transaction that beginTx started: undoes its writes when it was marked rollback. */
    public static void endTx(Tx tx) {
        Deque<Tx> st = TX_STACK.get();
        for (Iterator<Tx> it = st.iterator(); it.hasNext(); ) {
            if (it.next() == tx) {
                it.remove();
                break;
            }
        }
        if (!tx.rollback) {
            return;
        }
        synchronized (LOCK) {
            for (int i = tx.undo.size() - 1; i >= 0; i--) {
                Object[] u = tx.undo.get(i);
                LinkedHashMap<Long, DynamicObject> table = table((String) u[0]);
                if (u[2] == null) {
                    table.remove(u[1]);
                } else {
                    table.put((Long) u[1], (DynamicObject) u[2]);
                }
            }
        }
        tx.undo.clear();
    }

    private static void journal(String entity, Long id, DynamicObject old) {
        Deque<Tx> st = TX_STACK.get();
        if (!st.isEmpty()) {
            st.peek().undo.add(new Object[]{entity, id, old});
        }
    }

    // ------------------------------------------------------------------ reads

    /** Full copies of the rows matching the filters, ordered ("a,b desc"), at most top (<=0: all). */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        synchronized (LOCK) {
            String e = lower(entity);
            List<Ctx> hits = new ArrayList<>();
            for (DynamicObject row : table(e).values()) {
                Ctx c = new Ctx(row, null, null);
                if (matchesRow(filters, row)) {
                    hits.add(c);
                }
            }
            sort(hits, null, orderBy);
            int n = top > 0 ? Math.min(top, hits.size()) : hits.size();
            DynamicObject[] out = new DynamicObject[n];
            for (int i = 0; i < n; i++) {
                out[i] = copyOut(hits.get(i).row, e, 0);
                out[i].markLoaded();
            }
            return out;
        }
    }

    /** Full copies of the rows of these ids, in the order given; missing ids are skipped, and a
     *  repeated id gives its row once (the platform reads the rows by an id set). */
    public static DynamicObject[] loadByIds(String entity, Object[] ids) {
        List<DynamicObject> out = new ArrayList<>();
        if (ids != null) {
            synchronized (LOCK) {
                String e = lower(entity);
                LinkedHashMap<Long, DynamicObject> table = table(e);
                java.util.Set<Long> seen = new java.util.HashSet<>();
                for (Object o : ids) {
                    Long id = idOf(o);
                    DynamicObject row = id == null || !seen.add(id) ? null : table.get(id);
                    if (row != null) {
                        DynamicObject loaded = copyOut(row, e, 0);
                        loaded.markLoaded();
                        out.add(loaded);
                    }
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /**
     * Flat result rows keyed by the selected names (alias when given). Empty or "*" selects every
     * plain field. A dotted path into an entry gives one result row per entry row; basedata
     * fields give their id unless a path goes into them. skip/limit page the ordered result
     * (limit <= 0: no limit).
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
                                                String orderBy, int skip, int limit) {
        synchronized (LOCK) {
            String e = lower(entity);
            List<Sel> sels = parseSelect(fields);
            List<Ctx> hits = new ArrayList<>();
            List<DynamicObject> flats = new ArrayList<>();
            for (DynamicObject row : table(e).values()) {
                String entryKey = null;
                if (sels != null) {
                    for (Sel s : sels) {
                        int dot = s.path.indexOf('.');
                        if (dot > 0 && row.get(s.path.substring(0, dot)) instanceof Collection) {
                            entryKey = s.path.substring(0, dot);
                            break;
                        }
                    }
                }
                List<DynamicObject> elements = Collections.singletonList(null);
                if (entryKey != null) {
                    DynamicObjectCollection coll = (DynamicObjectCollection) row.get(entryKey);
                    if (!coll.isEmpty()) {
                        elements = coll;
                    }
                }
                for (DynamicObject el : elements) {
                    Ctx c = new Ctx(row, entryKey, el);
                    if (!matches(filters, c)) {
                        continue;
                    }
                    DynamicObject flat = new DynamicObject(e);
                    if (sels == null) {
                        for (String n : row.propertyNames()) {
                            Object v = row.get(n);
                            if (!(v instanceof Collection)) {
                                flat.set(n, flatValue(v));
                            }
                        }
                    } else {
                        for (Sel s : sels) {
                            flat.set(s.alias, flatValue(first(values(c, s.path))));
                        }
                    }
                    hits.add(c);
                    flats.add(flat);
                }
            }
            List<Integer> order = sort(hits, flats, orderBy);
            DynamicObjectCollection out = new DynamicObjectCollection(e);
            int from = Math.max(0, skip);
            for (int i = from; i < order.size(); i++) {
                if (limit > 0 && out.size() >= limit) {
                    break;
                }
                out.add(flats.get(order.get(i)));
            }
            return out;
        }
    }

    /** Ids of the rows matching the filters, ordered, at most top (<=0: all). */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] rows = load(entity, filters, orderBy, top);
        List<Object> ids = new ArrayList<>(rows.length);
        for (DynamicObject r : rows) {
            ids.add(r.getPkValue());
        }
        return ids;
    }

    /** Whether any row matches the filters. */
    public static boolean exists(String entity, QFilter[] filters) {
        synchronized (LOCK) {
            for (DynamicObject row : table(lower(entity)).values()) {
                if (matches(filters, new Ctx(row, null, null))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The basedata row that a field holding only an id refers to, when the store knows the entity
     * of that field (a row of it was saved into the field before); otherwise null.
     */
    public static DynamicObject loadReferenced(String type, String field, Object idValue) {
        synchronized (LOCK) {
            PropInfo p = info(lower(type), field);
            Long id = idOf(idValue);
            if (p == null || p.refEntity == null || id == null) {
                return null;
            }
            DynamicObject row = table(p.refEntity).get(id);
            return row == null ? null : copyOut(row, p.refEntity, 1);
        }
    }

    /** Whether a row of this type has been saved holding the property. */
    public static boolean knowsProperty(String type, String name) {
        synchronized (LOCK) {
            return info(lower(type), name) != null;
        }
    }

    /** The properties of a type: those learned from saved rows, then those of the given row. */
    public static List<IDataEntityProperty> describe(String type, DynamicObject row) {
        List<IDataEntityProperty> list = new ArrayList<>();
        Map<String, Boolean> seen = new HashMap<>();
        synchronized (LOCK) {
            for (PropInfo p : props(lower(type)).values()) {
                Object v = row == null ? null : row.get(p.name);
                list.add(property(p.name, p, v));
                seen.put(p.name.toLowerCase(), Boolean.TRUE);
            }
        }
        if (row != null) {
            for (String n : row.propertyNames()) {
                if (!seen.containsKey(n.toLowerCase())) {
                    list.add(property(n, null, row.get(n)));
                }
            }
        }
        return list;
    }

    private static IDataEntityProperty property(String name, PropInfo p, Object v) {
        if ((p != null && p.collection) || v instanceof Collection) {
            return new EntryProp(name);
        }
        if ((p != null && p.refEntity != null) || v instanceof DynamicObject) {
            return new BasedataProp(name);
        }
        Class<?> t = p != null && p.type != null ? p.type : (v != null ? v.getClass() : String.class);
        return new FieldProp(name, t);
    }

    // ------------------------------------------------------------------ copies out

    private static DynamicObject copyOut(DynamicObject stored, String type, int depth) {
        DynamicObject out = new DynamicObject(type);
        for (String n : stored.propertyNames()) {
            out.set(n, outValue(stored.get(n), type, n, depth));
        }
        return out;
    }

    private static Object outValue(Object v, String type, String name, int depth) {
        if (v instanceof Ref) {
            Ref r = (Ref) v;
            DynamicObject target = resolveRef(r);
            if (target == null || depth >= MAX_DEPTH) {
                return r.id;
            }
            return copyOut(target, r.entity, depth + 1);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getRowType());
            for (DynamicObject e : src) {
                c.add(copyOut(e, src.getRowType(), depth));
            }
            return c;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return depth >= MAX_DEPTH ? d.getPkValue() : copyOut(d, typeOf(d), depth + 1);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if ((v instanceof Number || v instanceof String) && depth < MAX_DEPTH && !"id".equalsIgnoreCase(name)) {
            PropInfo p = info(type, name);
            String declared = p != null && p.declared ? p.refEntity : null;
            String ref = p != null && p.refEntity != null ? p.refEntity : declared;
            if (ref != null) {
                Long id = idOf(v);
                DynamicObject row = id == null ? null : table(ref).get(id);
                if (row != null) {
                    return copyOut(row, ref, depth + 1);
                }
                if (declared != null && id != null && id != 0L) {
                    DynamicObject d = new DynamicObject(declared);
                    d.set("id", id);
                    return d;
                }
            }
        }
        return v;
    }

    private static DynamicObject resolveRef(Ref r) {
        if (r.id != null && r.id != 0L) {
            LinkedHashMap<Long, DynamicObject> t = TABLES.get(r.entity);
            DynamicObject row = t == null ? null : t.get(r.id);
            if (row != null) {
                return row;
            }
        }
        return r.snapshot;
    }

    private static Object flatValue(Object v) {
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    // ------------------------------------------------------------------ paths and filters

    /**
     * A whole row matches when the filters hold with the fields of an entry read from one and the
     * same entry row, as the platform's join of the entry table does ("entry.a = 1" and
     * "entry.b < 3" need one entry row holding both); filters naming no entry test the row as is.
     */
    private static boolean matchesRow(QFilter[] filters, DynamicObject row) {
        if (!matches(filters, new Ctx(row, null, null))) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            text.append(' ').append(f == null ? "" : f.toString().toLowerCase());
        }
        for (String n : row.propertyNames()) {
            Object v = row.get(n);
            if (v instanceof DynamicObjectCollection && !((Collection<?>) v).isEmpty()
                    && Pattern.compile("[ (]" + Pattern.quote(n.toLowerCase()) + "\\s*\\.").matcher(text).find()) {
                for (DynamicObject el : (DynamicObjectCollection) v) {
                    if (matches(filters, new Ctx(row, n, el))) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    private static boolean matches(QFilter[] filters, final Ctx c) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(path -> values(c, path))) {
                return false;
            }
        }
        return true;
    }

    private static List<Object> values(Ctx c, String path) {
        String[] segs = path.trim().toLowerCase().split("\\s*\\.\\s*");
        List<Object> out = new ArrayList<>();
        if (c.entryKey != null && segs.length > 0 && segs[0].equalsIgnoreCase(c.entryKey)) {
            walk(c.element, segs, 1, out, 0);
        } else {
            walk(c.row, segs, 0, out, 0);
        }
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, List<Object> out, int depth) {
        if (depth > MAX_DEPTH) {
            out.add(null);
            return;
        }
        if (cur instanceof Collection) {
            Collection<?> c = (Collection<?>) cur;
            if (c.isEmpty()) {
                out.add(null);
            }
            for (Object e : c) {
                walk(e, segs, i, out, depth);
            }
            return;
        }
        if (i >= segs.length) {
            out.add(terminal(cur));
            return;
        }
        if (cur == null) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        if (cur instanceof Ref) {
            Ref r = (Ref) cur;
            if ("id".equals(seg)) {
                walk(r.id, segs, i + 1, out, depth);
            } else {
                walk(resolveRef(r), segs, i, out, depth + 1);
            }
            return;
        }
        if (cur instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) cur;
            Object v = d.get(seg);
            if ((v instanceof Number || v instanceof String) && i + 1 < segs.length && !"id".equals(segs[i + 1])) {
                PropInfo p = info(typeOf(d), seg);
                if (p != null && p.refEntity != null) {
                    Long id = idOf(v);
                    v = id == null ? null : table(p.refEntity).get(id);
                    depth++;
                }
            }
            walk(v, segs, i + 1, out, depth);
            return;
        }
        if ("id".equals(seg)) {
            walk(cur, segs, i + 1, out, depth);
            return;
        }
        out.add(null);
    }

    private static Object terminal(Object v) {
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get("id");
        }
        return v;
    }

    private static Object first(List<Object> vals) {
        return vals.isEmpty() ? null : vals.get(0);
    }

    private static List<Sel> parseSelect(String fields) {
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            return null;
        }
        List<Sel> sels = new ArrayList<>();
        for (String part : fields.split(",")) {
            String p = part.trim();
            if (p.isEmpty() || "*".equals(p)) {
                continue;
            }
            Matcher m = ALIAS.matcher(p);
            if (m.matches()) {
                sels.add(new Sel(m.group(1).trim(), m.group(2).trim()));
            } else {
                sels.add(new Sel(p, p));
            }
        }
        return sels.isEmpty() ? null : sels;
    }

    /** Sorts the hits by "a,b desc"; gives the order of indexes (flats, when given, hold aliases). */
    private static List<Integer> sort(final List<Ctx> hits, final List<DynamicObject> flats, String orderBy) {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < hits.size(); i++) {
            idx.add(i);
        }
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return idx;
        }
        final List<String> keys = new ArrayList<>();
        final List<Boolean> desc = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] w = p.split("\\s+");
            keys.add(w[0]);
            desc.add(w.length > 1 && "desc".equalsIgnoreCase(w[1]));
        }
        Comparator<Integer> cmp = (a, b) -> {
            for (int k = 0; k < keys.size(); k++) {
                Object va = sortValue(hits.get(a), flats == null ? null : flats.get(a), keys.get(k));
                Object vb = sortValue(hits.get(b), flats == null ? null : flats.get(b), keys.get(k));
                int c;
                if (va == null || vb == null) {
                    c = va == null ? (vb == null ? 0 : -1) : 1;
                } else {
                    c = compareValues(va, vb);
                }
                if (c != 0) {
                    return desc.get(k) ? -c : c;
                }
            }
            return 0;
        };
        Collections.sort(idx, cmp);
        if (flats == null) {
            List<Ctx> sorted = new ArrayList<>();
            for (Integer i : idx) {
                sorted.add(hits.get(i));
            }
            hits.clear();
            hits.addAll(sorted);
        }
        return idx;
    }

    private static Object sortValue(Ctx c, DynamicObject flat, String key) {
        if (flat != null) {
            for (String n : flat.propertyNames()) {
                if (n.equalsIgnoreCase(key.trim())) {
                    return flat.get(n);
                }
            }
        }
        return first(values(c, key));
    }

    // ------------------------------------------------------------------ value helpers

    /**
     * The value an unset field compares as against val: "" against text, 0 against a number,
     * false against a boolean; null (no match) otherwise.
     */
    public static Object fieldDefault(Object field, Object val) {
        if (field != null) {
            return field;
        }
        Object v = plain(val);
        if (v instanceof String) {
            return "";
        }
        if (v instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (v instanceof Boolean) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Compares two non-null values: booleans as booleans, numbers and numeric text as numbers,
     * dates by time, otherwise as text. A DynamicObject compares as its id.
     */
    public static int compareValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = time(a);
            Long y = time(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            int c = ((Comparable) a).compareTo(b);
            return c;
        }
        return text(a).compareTo(text(b));
    }

    /** Text of a value as a query compares it. */
    public static String text(Object v) {
        v = plain(v);
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return null;
    }

    private static Long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
            for (String p : patterns) {
                try {
                    return new SimpleDateFormat(p).parse(((String) v).trim()).getTime();
                } catch (ParseException ignore) {
                    // next pattern
                }
            }
        }
        return null;
    }

    /** A Long id from a Long, a number, numeric text or a row; null otherwise. */
    public static Long idOf(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return idOf(((DynamicObject) v).get("id"));
        }
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static PropInfo info(String type, String name) {
        return name == null ? null : props(type).get(name.trim().toLowerCase());
    }

    /** The properties known of a type; the first time, those it declares in metadata/entities.properties. */
    private static LinkedHashMap<String, PropInfo> props(String type) {
        LinkedHashMap<String, PropInfo> props = TYPES.get(type);
        if (props != null) {
            return props;
        }
        props = new LinkedHashMap<>();
        TYPES.put(type, props);
        for (String key : declaredFields().stringPropertyNames()) {
            String name = key.substring(key.indexOf('.') + 1);
            if (!key.startsWith(type + ".") || name.indexOf('.') >= 0) {
                continue;
            }
            String declared = declaredFields().getProperty(key).trim();
            PropInfo p = new PropInfo(name);
            p.declared = true;
            if (declared.startsWith("basedata:")) {
                p.refEntity = declared.substring("basedata:".length());
                p.type = DynamicObject.class;
            } else if ("entry".equals(declared)) {
                p.collection = true;
                p.type = DynamicObjectCollection.class;
            } else {
                p.type = "Date".equals(declared) ? Date.class : "Integer".equals(declared) ? Integer.class
                        : "Long".equals(declared) ? Long.class : String.class;
            }
            props.put(name, p);
        }
        return props;
    }

    private static Properties declaredFields() {
        if (declaredFields == null) {
            Properties p = new Properties();
            InputStream in = DataStore.class.getClassLoader().getResourceAsStream("metadata/entities.properties");
            if (in != null) {
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    p.load(r);
                } catch (IOException e) {
                    throw new IllegalStateException("metadata/entities.properties: " + e.getMessage(), e);
                }
            }
            declaredFields = p;
        }
        return declaredFields;
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        LinkedHashMap<Long, DynamicObject> t = TABLES.get(entity);
        if (t == null) {
            t = new LinkedHashMap<>();
            TABLES.put(entity, t);
        }
        return t;
    }

    private static String typeOf(DynamicObject d) {
        return d.getDynamicObjectType().getName();
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }
}
