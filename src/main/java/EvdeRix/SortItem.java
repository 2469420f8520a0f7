package EvdeRix;

/**
 * An ORDER BY item: an expression and its direction.
 */
public class SortItem {
    private final Expression expression;
    private final SortOrder direction;

    public SortItem(Expression expression, SortOrder direction) {
        this.expression = expression;
        this.direction = direction;
    }

    public Expression getExpression() {
        return this.expression;
    }

    public SortOrder getDirection() {
        return this.direction;
    }
}
