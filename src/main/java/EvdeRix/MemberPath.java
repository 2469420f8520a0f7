package EvdeRix;

/**
 * A FROM item: a cube (catalog, schema, name, alias), a subquery, or a parenthesized join;
 * it may be followed by a join to the next item.
 */
public class MemberPath {
    private String catalog;
    private String schema;
    private String name;
    private String alias;
    private Statement subquery;
    private MemberPath joinedTable;
    private Join join;

    public MemberPath(String catalog, String schema, String name, String alias) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.alias = alias;
    }

    public MemberPath(Statement subquery, String alias) {
        this.subquery = subquery;
        this.alias = alias;
    }

    public MemberPath(MemberPath joinedTable) {
        this.joinedTable = joinedTable;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getName() {
        return this.name;
    }

    // The alias, or the name when none is given.
    public String getAlias() {
        return Util.isEmpty(this.alias) ? this.name : this.alias;
    }

    public Statement getSubquery() {
        return this.subquery;
    }

    public boolean isJoin() {
        return this.joinedTable != null;
    }

    public MemberPath getJoinedTable() {
        return this.joinedTable;
    }

    public boolean hasJoin() {
        return this.join != null;
    }

    public Join getJoin() {
        return this.join;
    }

    public void setJoin(Join join) {
        this.join = join;
    }
}
