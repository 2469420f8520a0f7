package EvdeRix;

/**
 * The value of a SQL node.
 */
public class Value {
    private final Object value;

    public Value(Object value) {
        this.value = value;
    }

    public String asString(String defaultValue) {
        return this.value == null ? defaultValue : this.value.toString();
    }
}
