package EvdeRix;

/**
 * A node that a Visitor visits.
 */
public interface VisitTarget {
}
