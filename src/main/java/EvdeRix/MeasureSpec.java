package EvdeRix;

/**
 * A calculated measure: its function, MDX expression and name, with the column it counts.
 */
public class MeasureSpec {
    public String function;
    public String expression;
    public String name;
    public MemberPath table;
    public AxisInfo axis;

    public MeasureSpec(String function, String expression, String name) {
        this.function = function;
        this.expression = expression;
        this.name = name;
    }
}
