/*
 * Wraps one predicate to negate it. It is never constant, and clone copies the operand reference
 * through copyFrom.
 */
package EvdeRix;

/**
 * NOT of a predicate.
 */
public class NotPredicate extends NonConstantExpression {
    private Expression operand;

    public NotPredicate(Expression operand) {
        this.operand = operand;
    }

    public Expression getOperand() {
        return this.operand;
    }

    @Override
    public Object clone() {
        NotPredicate copy = new NotPredicate(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Expression right) {
        this.operand = ((NotPredicate) right).operand;
    }
}
