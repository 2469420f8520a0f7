/*
 * Formats the current time with the given SimpleDateFormat pattern, using a new formatter on every
 * call.
 */
package EvdeRix;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the current time.
 */
public class TimeFormat
{
    public static String now(String pattern)
    {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
