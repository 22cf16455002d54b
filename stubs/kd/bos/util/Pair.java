package kd.bos.util;

/** Stand-in for the platform's key/value pair. */
public class Pair<A, B> {

    private final A key;
    private final B value;

    public Pair(A key, B value) {
        this.key = key;
        this.value = value;
    }

    public A getKey() {
        return key;
    }

    public B getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return (key == null ? p.key == null : key.equals(p.key))
                && (value == null ? p.value == null : value.equals(p.value));
    }

    @Override
    public int hashCode() {
        return (key == null ? 0 : key.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
