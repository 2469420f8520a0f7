/*
 * Holds the value expressions on the right of IN or NOT IN. It is never constant, and clone shares
 * the same list with the source.
 */
package EvdeRix;

import java.util.List;

/**
 * The value list of IN and NOT IN.
 */
public class InList extends NonConstantExpression {
    private List<Expression> values;

    public InList(List<Expression> values) {
        this.values = values;
    }

    public List<Expression> getValues() {
        return this.values;
    }

    @Override
    public Object clone() {
        InList copy = new InList(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Expression right) {
        this.values = ((InList) right).values;
    }
}
