package EvdeRix;

import java.util.Hashtable;

/**
 * A column of a cube (a level or a measure) with its metadata properties.
 */
public class PropertyBag {
    private final String name;
    private final String dimensionName;
    private final Hashtable<String, String> properties;

    public PropertyBag(String name, String dimensionName, Hashtable<String, String> properties) {
        this.name = name;
        this.dimensionName = dimensionName;
        this.properties = properties;
    }

    public String getName() {
        return this.name;
    }

    public String getDimensionName() {
        return this.dimensionName;
    }

    // Null when the column has no such property.
    public String getProperty(String key) {
        return this.properties.get(key);
    }
}
