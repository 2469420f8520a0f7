package EvdeRix;

/**
 * An item of a SELECT list: a column or a function call, with an optional alias.
 */
public abstract class SelectItem extends NonConstantExpression {
    protected String alias;

    public abstract String getName();

    public MemberPath getTable() {
        return null;
    }

    public String getTableName() {
        return getTable() == null ? null : getTable().getName();
    }

    // The alias, or the item's name when it has none.
    public String getAlias() {
        return Util.isEmpty(this.alias) ? getName() : this.alias;
    }
}
