/*
 * Joins two predicate expressions with And or Or, so compound WHERE clauses form a binary tree. It
 * never has a constant value, and clone copies its fields shallowly through copyFrom.
 */
package EvdeRix;

/**
 * Two predicates joined by AND or OR.
 */
public class LogicalPredicate extends NonConstantExpression {
    private Expression left;
    private LogicalOperator operator;
    private Expression right;

    public LogicalPredicate(Expression left, LogicalOperator operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return this.left;
    }

    public LogicalOperator getOperator() {
        return this.operator;
    }

    public Expression getRight() {
        return this.right;
    }

    @Override
    public Object clone() {
        LogicalPredicate copy = new LogicalPredicate(null, null, null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Expression right) {
        // Both operand subtrees are shared with the source rather than cloned, so a change below
        // this node is seen from both copies.
        LogicalPredicate p = (LogicalPredicate) right;
        this.left = p.left;
        this.operator = p.operator;
        this.right = p.right;
    }
}
