/*
 * Represents a selected column: an optional FROM item, a column name, and the alias held in the
 * SelectItem base. clone builds an empty instance and fills it through copyFrom.
 */
package EvdeRix;

/**
 * A column, optionally qualified by the FROM item (alias or name) it belongs to.
 */
public class ColumnRef extends SelectItem {
    private MemberPath table;
    private String name;

    public ColumnRef(MemberPath table, String name, String alias) {
        this.table = table;
        this.name = name;
        this.alias = alias;
    }

    @Override
    public MemberPath getTable() {
        return this.table;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Object clone() {
        ColumnRef copy = new ColumnRef(null, null, null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Expression right) {
        // The cast requires a ColumnRef source, and the copy shares the same MemberPath object
        // instead of duplicating it.
        ColumnRef c = (ColumnRef) right;
        this.table = c.table;
        this.name = c.name;
        this.alias = c.alias;
    }
}
