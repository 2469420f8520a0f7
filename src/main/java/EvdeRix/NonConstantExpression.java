package EvdeRix;

/**
 * Base of the nodes whose value is not fixed: they are not constant and have no value.
 */
abstract class NonConstantExpression extends Expression {
    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public Value getValue() {
        return null;
    }
}
