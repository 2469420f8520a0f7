package EvdeRix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A hierarchy used by a query: the levels it shows on rows and the levels its filters restrict.
 */
public class AxisInfo {
    public String hierarchy;
    public String owner;
    public boolean onRows;
    public LevelSpec level;
    public LevelSpec altLevel;
    public List<LevelSpec> levels = new ArrayList<>();
    public Hashtable<String, String> levelNames = new Hashtable<>();

    public AxisInfo() {
    }

    public AxisInfo(String hierarchy) {
        this.hierarchy = hierarchy;
    }
}
