package EvdeRix;

import java.util.List;

/**
 * A SELECT: a slice with HAVING (may be null), ORDER BY (may be null) and LIMIT (0 or less for none).
 */
public class SelectStatement extends SliceStatement {
    private final Expression having;
    private final SortList<SortItem> orderBy;
    private final int limit;

    public SelectStatement(List<SelectItem> selectItems, MemberPath table, Expression where,
            List<Expression> groupBy, Expression having, SortList<SortItem> orderBy, int limit) {
        super(selectItems, table, where, groupBy);
        this.having = having;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Expression getHaving() {
        return this.having;
    }

    public SortList<SortItem> getOrderBy() {
        return this.orderBy;
    }

    public int getLimit() {
        return this.limit;
    }
}
