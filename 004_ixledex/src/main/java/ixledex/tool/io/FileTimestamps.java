/*
 * Reads, writes and compares file last-modified times; when GLc.android is true, reads return 0
 * and writes are skipped. Path and Stream overloads convert to File and defer to the File
 * versions.
 */
package ixledex.tool.io;

import com.ixledex.io.Stream;
import com.ixledex.opengl.GLc;
import com.ixledex.util.Array;

import java.io.File;
import java.nio.file.Path;

public class FileTimestamps
{
    public static void setTimestamp(File file, long time)
    {
        if (GLc.android)
            return;
        boolean success = file.setLastModified(time);
        // This success check runs only when assertions are enabled.
        assert success && getTimestamp(file) == time;
    }

    private static void setTimestamp(Path file, long time)
    {
        setTimestamp(file.toFile(), time);
    }

    public static void setTimestamp(Stream file, long time)
    {
        setTimestamp(new File(file.getPath()), time);
    }

    private static boolean copyTimestamp(Path src, Path dst)
    {
        return copyTimestampAndVerify(src.toFile(), dst.toFile());
    }

    private static boolean isTimestampEqual(Path file, long timestamp)
    {
        return isTimestampEqual(file.toFile(), timestamp);
    }

    /**
     * Reads both times without writing either. Returns true only when the source's time equals the
     * target's and is not -1. When GLc.android is true, both read as 0 and so compare equal.
     */
    public static boolean copyTimestampAndVerify(File src, File dst)
    {
        long srcTS = getTimestamp(src);
        long dstTS = getTimestamp(dst);
        return isTimestampEqual(src, dstTS);
    }

    private static boolean isTimestampEqual(File file, long timestamp)
    {
        long currentTS = getTimestamp(file);
        // A match on -1 counts as unequal.
        if (currentTS == timestamp && currentTS != -1L)
        {
            return true;
        }
        return false;
    }

    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static long getTimestamp(File file)
    {
        if (GLc.android) return 0L;
        return file.lastModified();
    }

    public static long getTimestamp(Path file)
    {
        return getTimestamp(file.toFile());
    }

    /**
     * Takes the largest time, starting from 0, so an empty argument list gives 0.
     */
    public static long getLatestTimestamp(Stream... files)
    {
        long timestamp = 0L;
        for (Stream file : files)
        {
            timestamp = Math.max(timestamp, getTimestamp(new File(file.getPath())));
        }
        return timestamp;
    }

    public static long getLatestTimestamp(Array<Stream> directories, Stream... files)
    {
        long timestamp = 0L;
        for (Stream path : directories)
        {
            // Each directory is passed as a single file, so it adds only its own time, not the
            // times of its contents.
            timestamp = Math.max(timestamp, getLatestTimestamp(path));
        }
        timestamp = Math.max(timestamp, getLatestTimestamp(files));
        return timestamp;
    }

    public static long getLatestTimestamp(Stream[] directories, Stream... files)
    {
        long timestamp = 0L;
        for (Stream path : directories)
        {
            timestamp = Math.max(timestamp, getLatestTimestamp(path));
        }
        timestamp = Math.max(timestamp, getLatestTimestamp(files));
        return timestamp;
    }
}
