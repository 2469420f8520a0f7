/*
 * Represents a constant operand with its raw value and java.sql.Types code. It reports isConstant
 * true, and getValue wraps the raw value in a new Value on each call.
 */
package EvdeRix;

/**
 * A literal value with its java.sql.Types code; a null value is SQL NULL.
 */
public class Literal extends Expression {
    private Object rawValue;
    private int sqlType;

    public Literal(Object rawValue, int sqlType) {
        this.rawValue = rawValue;
        this.sqlType = sqlType;
    }

    public Object getRawValue() {
        return this.rawValue;
    }

    public int getSqlType() {
        return this.sqlType;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public Value getValue() {
        // MetadataHelper.analyzeComparison reads a filter literal's text through this value's
        // asString.
        return new Value(this.rawValue);
    }

    @Override
    public Object clone() {
        Literal copy = new Literal(null, 0);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Expression right) {
        Literal l = (Literal) right;
        this.rawValue = l.rawValue;
        this.sqlType = l.sqlType;
    }
}
