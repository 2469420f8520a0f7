package EvdeRix;

import java.util.List;

/**
 * A statement that slices a cube: select list, FROM, WHERE and GROUP BY.
 */
public class SliceStatement extends Statement {
    private final List<Expression> groupBy;

    public SliceStatement(List<SelectItem> selectItems, MemberPath table, Expression where,
            List<Expression> groupBy) {
        super(selectItems, table, where);
        this.groupBy = groupBy;
    }

    public List<Expression> getGroupBy() {
        return this.groupBy;
    }
}
