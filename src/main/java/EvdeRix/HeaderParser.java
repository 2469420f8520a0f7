package EvdeRix;

import java.util.Vector;

/**
 * Splits header text into String[]{name, value} pairs, joining folded continuation lines.
 */
public class HeaderParser
{
    public static void parse(Vector headers, String headerLines)
    {
        String[] lines = headerLines.split("\r?\n");
        for (String line : lines)
        {
            if (line.startsWith(" ") || line.startsWith("\t"))
            {
                // continuation line: unfold into the previous header
                if (!headers.isEmpty())
                {
                    String[] last = (String[]) headers.lastElement();
                    last[1] = (last[1] + line).trim();
                }
                continue;
            }
            int colon = line.indexOf(":");
            if (colon > 0)
                headers.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
        }
    }
}
