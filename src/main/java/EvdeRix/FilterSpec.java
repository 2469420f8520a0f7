package EvdeRix;

/**
 * One side of a WHERE comparison: what kind of operand it is, its column and its value.
 */
public class FilterSpec {
    public MetadataHelper.OperandKind kind;
    public PropertyBag property;
    public String value;
}
