package EvdeRix;

import java.util.List;

/**
 * The member unique names of a level, resolved by the caller, that restrict a query on that level.
 */
public class ResultAxis {
    public String levelName;
    public List<String> members;

    public ResultAxis(String levelName, List<String> members) {
        this.levelName = levelName;
        this.members = members;
    }
}
