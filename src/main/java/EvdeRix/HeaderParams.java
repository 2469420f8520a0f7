/*
 * Splits header parameter text into trimmed name/value String pairs that HeaderValues can search.
 */
package EvdeRix;

import java.util.Vector;

/**
 * Parses ';'-separated name=value header parameters, removing the quotes around values.
 */
public class HeaderParams
{
    public static Vector parse(String params)
    {
        Vector parsed = new Vector();
        boolean inQuotes = false;
        int start = 0;
        // The loop runs one step past the end so the last parameter, which has no trailing ';', is
        // still emitted.
        for (int i = 0; i <= params.length(); i++)
        {
            if (i < params.length())
            {
                char c = params.charAt(i);
                // A ';' inside quotes does not split, so filename="a;b.txt" stays one parameter.
                if (c == '"')
                    inQuotes = !inQuotes;
                if (c != ';' || inQuotes)
                    continue;
            }
            String param = params.substring(start, i);
            start = i + 1;
            int eq = param.indexOf("=");
            // Pieces without '=' are dropped. For "attachment; filename=\"order.x12\"",
            // "attachment" is skipped and the result is one pair, filename and order.x12.
            if (eq < 0)
                continue;
            String value = param.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            parsed.add(new String[] { param.substring(0, eq).trim(), value });
        }
        return parsed;
    }

    /** The value of the named parameter, compared case-insensitively, or "" when absent. */
    public static String get(Vector parsed, String name)
    {
        return HeaderValues.get(parsed, name);
    }
}
