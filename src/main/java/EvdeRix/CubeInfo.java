/*
 * Immutable holder for the catalog, schema and cube name that loadCube reads from the first
 * matching MDSCHEMA_CUBES row.
 */
package EvdeRix;

/**
 * A cube as the server describes it.
 */
public class CubeInfo {
    private final String catalog;
    private final String schema;
    private final String name;

    public CubeInfo(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getName() {
        return this.name;
    }
}
