/*
 * Abstract expression node that reports constancy, yields its Value, clones itself, and copies
 * another expression's state.
 */
package EvdeRix;

public abstract class Expression implements SqlNode
{
    public abstract boolean isConstant();

    public abstract Value getValue();

    @Override
    public abstract Object clone();

    protected abstract void copyFrom(Expression right);
}
