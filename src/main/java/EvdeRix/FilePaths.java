package EvdeRix;

import java.io.File;

/**
 * File path helpers.
 */
public class FilePaths
{
    /** name inside dir, or name alone when dir is empty. */
    public static String combine(String dir, String name)
    {
        if (dir.length() == 0)
            return name;
        return new File(dir, name).getPath();
    }
}
