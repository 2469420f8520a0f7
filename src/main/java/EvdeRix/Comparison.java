/*
 * Holds a binary comparison as left operand, operator and right operand. Because it extends
 * NonConstantExpression it is never constant, and clone copies it shallowly through copyFrom.
 */
package EvdeRix;

/**
 * A comparison "left type right"; for IN and NOT IN the right side is an InList.
 */
public class Comparison extends NonConstantExpression {
    private Expression left;
    private ComparisonType type;
    private Expression right;

    public Comparison(Expression left, ComparisonType type, Expression right) {
        this.left = left;
        this.type = type;
        this.right = right;
    }

    public Expression getLeft() {
        return this.left;
    }

    public ComparisonType getType() {
        return this.type;
    }

    public Expression getRight() {
        return this.right;
    }

    @Override
    public Object clone() {
        Comparison copy = new Comparison(null, null, null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Expression right) {
        // Any other node type fails the cast with ClassCastException, and both operand expressions
        // are shared with the source rather than cloned.
        Comparison c = (Comparison) right;
        this.left = c.left;
        this.type = c.type;
        this.right = c.right;
    }
}
