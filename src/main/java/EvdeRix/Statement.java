package EvdeRix;

import java.util.List;

/**
 * A parsed statement over one FROM item (which may carry joins): its select list and WHERE.
 */
public abstract class Statement {
    private final List<SelectItem> selectItems;
    private final MemberPath table;
    private final Expression where;

    protected Statement(List<SelectItem> selectItems, MemberPath table, Expression where) {
        this.selectItems = selectItems;
        this.table = table;
        this.where = where;
    }

    public List<SelectItem> getSelectItems() {
        return this.selectItems;
    }

    public MemberPath getTable() {
        return this.table;
    }

    public Expression getWhere() {
        return this.where;
    }

    // The FROM item, following joins, with the given alias or name (case-insensitive); null if none.
    public MemberPath resolveTable(String name) {
        return find(this.table, name);
    }

    public String resolveCatalog(String name) {
        return resolveTable(name).getName();
    }

    public String getDefaultCatalog() {
        return this.table.getName();
    }

    private static MemberPath find(MemberPath p, String name) {
        if (p == null) {
            return null;
        }
        if (!p.isJoin() && (name.equalsIgnoreCase(p.getAlias()) || name.equalsIgnoreCase(p.getName()))) {
            return p;
        }
        MemberPath found = p.isJoin() ? find(p.getJoinedTable(), name) : null;
        if (found == null && p.hasJoin()) {
            found = find(p.getJoin().getTable(), name);
        }
        return found;
    }
}
