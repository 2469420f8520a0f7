package EvdeRix;

import java.util.ArrayList;

/**
 * The items of an ORDER BY clause, in the order written.
 */
public class SortList<T> extends ArrayList<T> {
}
