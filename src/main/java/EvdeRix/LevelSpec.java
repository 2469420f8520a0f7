package EvdeRix;

/**
 * A level of a hierarchy: its unique name, number and cardinality.
 */
public class LevelSpec {
    public String name;
    public int number;
    public int cardinality;
}
