package EvdeRix;

/**
 * A node of a parsed SQL statement.
 */
public interface SqlNode {
}
