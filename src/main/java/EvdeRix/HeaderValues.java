package EvdeRix;

import java.util.Vector;

/**
 * Looks up values in a vector of String[]{name, value} pairs.
 */
public class HeaderValues
{
    /** The first value under name, compared case-insensitively, or "" when there is none. */
    public static String get(Vector headers, String name)
    {
        for (Object o : headers)
        {
            String[] pair = (String[]) o;
            if (pair[0].equalsIgnoreCase(name))
                return pair[1];
        }
        return "";
    }
}
