/*
 * Stand-in for the platform's query condition: "field op value", chained with and/or (each
 * and/or changes this filter and returns it; the chain is read left to right, each added filter
 * as one parenthesised group). Tested against rows of the in-memory store.
 * Operators: = != <> > >= < <= in, not in, like (% and _), is null, is not null.
 * A field that a row does not hold compares as "" against text, 0 against a number and false
 * against a boolean (the column defaults), and as null otherwise; a null value matches nothing.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.impl.DataStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Tests this filter (with its and/or chain). fieldValues gives, for a field path, the values a
     * row holds there (several when the path crosses entry rows; any one matching is enough).
     */
    public boolean test(Function<String, List<Object>> fieldValues) {
        boolean result = testOwn(fieldValues);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            if ("and".equals(nest[0])) {
                result = result && f.test(fieldValues);
            } else {
                result = result || f.test(fieldValues);
            }
        }
        return result;
    }

    private boolean testOwn(Function<String, List<Object>> fieldValues) {
        List<Object> vals = property.isEmpty() ? Collections.singletonList(null) : fieldValues.apply(property);
        if (vals == null || vals.isEmpty()) {
            vals = Collections.singletonList(null);
        }
        for (Object v : vals) {
            if (testOne(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean testOne(Object field) {
        switch (cp) {
            case "is null":
            case "isnull":
                return field == null;
            case "is not null":
            case "isnotnull":
            case "not null":
                return field != null;
            case "=":
            case "==":
                return eq(field, value);
            case "!=":
            case "<>":
                return value != null && cmp(field, value) != null && !eq(field, value);
            case ">":
                return ord(field) > 0;
            case ">=":
                return ord(field) >= 0;
            case "<":
                return ord(field) < 0 && ord(field) != Integer.MIN_VALUE;
            case "<=":
                return ord(field) <= 0 && ord(field) != Integer.MIN_VALUE;
            case "in":
                for (Object o : values()) {
                    if (eq(field, o)) {
                        return true;
                    }
                }
                return false;
            case "not in":
                for (Object o : values()) {
                    if (o == null || cmp(field, o) == null || eq(field, o)) {
                        return false;
                    }
                }
                return true;
            case "like":
                return like(field, true);
            case "not like":
                return like(field, false);
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    /** Field compared with a value, or null when they cannot be compared (a null on either side). */
    private static Integer cmp(Object field, Object val) {
        if (val == null) {
            return null;
        }
        Object f = DataStore.fieldDefault(field, val);
        if (f == null) {
            return null;
        }
        return DataStore.compareValues(f, val);
    }

    private static boolean eq(Object field, Object val) {
        Integer c = cmp(field, val);
        return c != null && c == 0;
    }

    /** Integer.MIN_VALUE when not comparable (then every ordering test fails). */
    private int ord(Object field) {
        Integer c = cmp(field, value);
        if (c == null) {
            return Integer.MIN_VALUE;
        }
        return c < 0 ? -1 : (c > 0 ? 1 : 0);
    }

    private boolean like(Object field, boolean positive) {
        if (value == null) {
            return false;
        }
        Object f = DataStore.fieldDefault(field, "");
        if (f == null) {
            return false;
        }
        String text = DataStore.text(f);
        StringBuilder re = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        boolean m = Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
        return positive == m;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null) {
            sb.append(' ').append(value.getClass().isArray() ? values() : value);
        }
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
