/*
 * Single-method visitor callback that handles one VisitTarget and may throw VisitorException.
 */
package EvdeRix;

interface Visitor {
    void visit(VisitTarget statement) throws VisitorException;
}
