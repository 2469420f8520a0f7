package EvdeRix;

/**
 * Called once per visited node; it can abort the walk by throwing VisitorException.
 */
abstract interface Visitor {
    void visit(VisitTarget statement) throws VisitorException;
}
