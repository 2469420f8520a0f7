/*
 * Represents a function applied to argument expressions, with an optional alias, such as
 * SUM(Units) AS Sold in the example query. clone copies it shallowly through copyFrom.
 */
package EvdeRix;

import java.util.List;

/**
 * A function call such as SUM(Revenue), with an optional alias.
 */
public class FunctionCall extends SelectItem {
    private String name;
    private List<Expression> arguments;

    public FunctionCall(String name, List<Expression> arguments, String alias) {
        this.name = name;
        this.arguments = arguments;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public List<Expression> getArguments() {
        return this.arguments;
    }

    @Override
    public Object clone() {
        FunctionCall copy = new FunctionCall(null, null, null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Expression right) {
        // The argument list is shared with the source, so a change to it through one copy shows in
        // the other.
        FunctionCall f = (FunctionCall) right;
        this.name = f.name;
        this.arguments = f.arguments;
        this.alias = f.alias;
    }
}
