/*
 * The column "*" with no table or alias. Its clone is a fresh WildcardColumn that then copies this
 * one's state.
 */
package EvdeRix;

/**
 * The column "*", as in COUNT(*).
 */
public class WildcardColumn extends ColumnRef {
    public WildcardColumn() {
        super(null, "*", null);
    }

    @Override
    public Object clone() {
        WildcardColumn copy = new WildcardColumn();
        copy.copyFrom(this);
        return copy;
    }
}
