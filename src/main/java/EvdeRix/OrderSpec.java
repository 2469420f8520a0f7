package EvdeRix;

/**
 * An ORDER BY item in MDX: an expression, or a hierarchy level, and BASC or BDESC.
 */
public class OrderSpec {
    public String expression;
    public AxisInfo axis;
    public int levelNumber;
    public String direction;
}
