/*
 * Static helpers that the translator and the MIME writer share. They test strings for null or
 * empty, compare keywords without regard to case, and parse text with a fallback value. They also
 * format numbers with grouping and turn lists and map keys into arrays or lists without
 * duplicates. The private constructor means the class is never instantiated.
 */
package EvdeRix;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Small string, number and collection helpers shared by the translator and the MIME writer.
 */
public final class Util
{
    private Util() {}

    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean equalsIgnoreCase(String a, String b)
    {
        // Two nulls are equal, and a null against a non-null is unequal whichever side the null is
        // on.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    // SQL keywords compare case-insensitively.
    public static boolean equalsKeyword(String keyword, String name)
    {
        return equalsIgnoreCase(keyword, name);
    }

    public static String formatKeyword(String keyword)
    {
        return keyword.toUpperCase();
    }

    public static boolean parseBoolean(String s, boolean defaultValue)
    {
        // Null or empty text gives the default. Any other text is trimmed and is true only if it
        // reads "true" in any case, so "yes" gives false, not the default.
        return isEmpty(s) ? defaultValue : Boolean.parseBoolean(s.trim());
    }

    public static int parseInt(String s, int defaultValue)
    {
        try
        {
            // Null fails at trim and bad or overflowing text fails in parseInt, and all of these
            // are RuntimeExceptions. For example, " 42 " gives 42, while "4x" or "2147483648"
            // gives the default.
            return Integer.parseInt(s.trim());
        }
        catch (RuntimeException e)
        {
            return defaultValue;
        }
    }

    public static int toInt(String s)
    {
        return parseInt(s, 0);
    }

    public static String formatNumber(double n)
    {
        // Rounds to a whole number and groups digits with the default locale's separator; for
        // example, 1234567.6 gives 1,234,568 in an English locale.
        return new DecimalFormat("#,##0").format(n);
    }

    public static String formatInteger(int n)
    {
        return formatNumber(n);
    }

    // The items in their first order, each once.
    public static <T> List<T> distinct(List<T> items)
    {
        // For example, [b, a, b] gives [b, a], because equal items after the first are dropped.
        return new ArrayList<>(new LinkedHashSet<>(items));
    }

    public static String[] toStringArray(List<String> items)
    {
        return items.toArray(new String[0]);
    }

    public static String[] keyArray(Map<String, ?> map, boolean sorted)
    {
        String[] keys = map.keySet().toArray(new String[0]);
        // Sorting uses String natural order, which is case-sensitive, so uppercase keys come
        // before lowercase ones.
        if (sorted)
            Arrays.sort(keys);
        return keys;
    }
}
