/*
 * Wraps the ordered column list built by loadColumns, with indexed access and a case-insensitive
 * lookup by name.
 */
package EvdeRix;

import java.util.List;

/**
 * The columns of a cube.
 */
public class DimensionSet {
    private final List<PropertyBag> columns;

    public DimensionSet(List<PropertyBag> columns) {
        this.columns = columns;
    }

    public int getColumnCount() {
        return this.columns.size();
    }

    public PropertyBag getColumn(int i) {
        return this.columns.get(i);
    }

    public PropertyBag findColumn(String name) throws OlapException {
        // The first match in list order wins when captions repeat, and no match throws instead of
        // returning null.
        for (PropertyBag column : this.columns) {
            if (column.getName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        throw new OlapException("Unknown column: " + name);
    }
}
