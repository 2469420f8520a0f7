package EvdeRix;

/**
 * The operator of a comparison.
 */
public enum ComparisonType {
    EQUAL, NOT_EQUAL, BIGGER, BIGGER_EQUAL, SMALLER, SMALLER_EQUAL, LIKE, CONTAINS, IN, NOT_IN,
    IS, IS_NOT, CUSTOM, FALSE
}
