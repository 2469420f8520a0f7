package EvdeRix;

/**
 * The direction of an ORDER BY item.
 */
public enum SortOrder {
    Asc, Desc
}
