/*
 * Reads cube metadata over XMLA and checks WHERE comparisons against it. loadCube and loadColumns
 * each call Connection.discover with restrictions from restrict, which falls back to the Catalog
 * property. loadColumns turns level and measure rows into PropertyBag columns keyed by "other:"
 * property names. analyzeComparison looks a ColumnRef up in that DimensionSet and records both
 * sides of the comparison in FilterSpec objects.
 */
package EvdeRix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a cube's metadata from the server and matches WHERE comparisons against its columns.
 */
public final class MetadataHelper {
    // What one side of a comparison is.
    public enum OperandKind {
        /**
         * analyzeComparison sets COLUMN for a column reference, LITERAL for a Literal and LIST for
         * an InList, and leaves kind unchanged for any other operand.
         */
        COLUMN, LITERAL, LIST
    }

    private MetadataHelper() {
    }

    // mustExist: an unknown cube fails instead of giving null; bySchema: the schema restricts too.
    public static CubeInfo loadCube(Connection connection, String catalog, String schema, String cube,
            boolean mustExist, boolean bySchema) throws OlapException {
        Map<String, String> restrictions = restrict(connection, catalog, cube);
        // Schema is restricted only on request, so with bySchema false a cube of that name in any
        // schema matches, and only the first row is used.
        if (bySchema) {
            restrictions.put("SCHEMA_NAME", schema);
        }
        List<Hashtable<String, String>> rows = connection.discover("MDSCHEMA_CUBES", restrictions);
        if (rows.isEmpty()) {
            if (mustExist) {
                throw new OlapException("Unknown cube: " + cube);
            }
            return null;
        }
        Hashtable<String, String> row = rows.get(0);
        return new CubeInfo(row.get("CATALOG_NAME"), row.get("SCHEMA_NAME"), row.get("CUBE_NAME"));
    }

    // One column per level and per measure; with ExposeMemberKeys also a key column per level.
    public static DimensionSet loadColumns(Connection connection, String catalog, String schema, String cube)
            throws OlapException {
        List<PropertyBag> columns = new ArrayList<>();
        boolean exposeKeys = Util.parseBoolean(connection.getProperty("ExposeMemberKeys"), false);
        for (Hashtable<String, String> row : connection.discover("MDSCHEMA_LEVELS",
                restrict(connection, catalog, cube))) {
            Hashtable<String, String> p = new Hashtable<>();
            p.put("other:hierarchyuniquename", row.get("HIERARCHY_UNIQUE_NAME"));
            p.put("other:leveluniquename", row.get("LEVEL_UNIQUE_NAME"));
            p.put("other:levelnumber", row.get("LEVEL_NUMBER"));
            p.put("other:levelcardinality", row.get("LEVEL_CARDINALITY"));
            p.put("OLAPType", "Level");
            // Columns are named by level caption, so two levels with the same caption give columns
            // that findColumn cannot tell apart.
            columns.add(new PropertyBag(row.get("LEVEL_CAPTION"), row.get("DIMENSION_UNIQUE_NAME"), p));
            if (exposeKeys) {
                // The key column copies the level's properties, then sets OLAPType to Measure and
                // names it with a " Key" suffix; hierarchy [Store] gives
                // [Store].CurrentMember.Member_Key.
                Hashtable<String, String> key = new Hashtable<>(p);
                key.put("OLAPType", "Measure");
                key.put("other:keyproperty", row.get("HIERARCHY_UNIQUE_NAME") + ".CurrentMember.Member_Key");
                columns.add(new PropertyBag(row.get("LEVEL_CAPTION") + " Key", row.get("DIMENSION_UNIQUE_NAME"),
                        key));
            }
        }
        for (Hashtable<String, String> row : connection.discover("MDSCHEMA_MEASURES",
                restrict(connection, catalog, cube))) {
            Hashtable<String, String> p = new Hashtable<>();
            p.put("other:hierarchyuniquename", "[Measures]");
            p.put("other:leveluniquename", row.get("MEASURE_UNIQUE_NAME"));
            p.put("OLAPType", "Measure");
            columns.add(new PropertyBag(row.get("MEASURE_CAPTION"), "[Measures]", p));
        }
        return new DimensionSet(columns);
    }

    // Fills f1 from the column side and f2 from the other; true for a known column against a
    // literal or a list.
    public static boolean analyzeComparison(Comparison comp, FilterSpec f1, FilterSpec f2, DimensionSet ds,
            ComparisonType type, String property) throws OlapException {
        // The left side is taken as the column when it is a ColumnRef, otherwise the right, so
        // Country = 'US' and 'US' = Country fill f1 and f2 the same way.
        boolean columnLeft = comp.getLeft() instanceof ColumnRef;
        Expression column = columnLeft ? comp.getLeft() : comp.getRight();
        Expression other = columnLeft ? comp.getRight() : comp.getLeft();
        // Returns false before touching f1 or f2 when neither side is a column or no metadata is
        // loaded.
        if (!(column instanceof ColumnRef) || ds == null) {
            return false;
        }
        f1.kind = OperandKind.COLUMN;
        f1.property = ds.findColumn(((ColumnRef) column).getName());
        f1.value = f1.property.getProperty(property);
        if (other instanceof ColumnRef) {
            f2.kind = OperandKind.COLUMN;
        } else if (other instanceof Literal) {
            f2.kind = OperandKind.LITERAL;
            f2.value = other.getValue().asString("");
        } else if (other instanceof InList) {
            f2.kind = OperandKind.LIST;
        }
        // A column compared with a column sets f2.kind but still returns false.
        return f2.kind == OperandKind.LITERAL || f2.kind == OperandKind.LIST;
    }

    private static Map<String, String> restrict(Connection connection, String catalog, String cube) {
        Map<String, String> restrictions = new LinkedHashMap<>();
        // An explicit catalog argument wins over the Catalog property, and when both are empty no
        // CATALOG_NAME restriction is sent.
        String name = Util.isEmpty(catalog) ? connection.getProperty("Catalog") : catalog;
        if (!Util.isEmpty(name)) {
            restrictions.put("CATALOG_NAME", name);
        }
        restrictions.put("CUBE_NAME", cube);
        return restrictions;
    }
}
