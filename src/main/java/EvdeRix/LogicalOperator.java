package EvdeRix;

/**
 * The operator joining two predicates.
 */
public enum LogicalOperator {
    And, Or
}
