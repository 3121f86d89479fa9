/*
 * Reads, writes and compares file last-modified times in milliseconds. The Path and Stream
 * overloads convert to File and delegate to the File versions. When GLc.android is set, writes are
 * skipped and reads return 0, so any two files compare as having the same time there. The
 * latestTimestamp overloads fold file times together with Math.max, starting from 0.
 */
package ixledex.tool.io;

import com.ixledex.io.Stream;
import com.ixledex.opengl.GLc;
import com.ixledex.util.Array;

import java.io.File;
import java.nio.file.Path;

/**
 * Timestamps-based utilities
 */
public class FileTimes {
    private static void setTimestamp (File file, long timestamp) {
        if (GLc.android) return; // Skipped on Android.
        // With assertions enabled, checks both that setLastModified reported success and that
        // reading the time back gives exactly the written value.
        boolean result = file.setLastModified(timestamp);
        assert result && getTimestamp(file) == timestamp;
    }

    private static void setTimestamp (Path file, long timestamp) {
        setTimestamp(file.toFile(), timestamp);
    }

    private static void setTimestamp (Stream stream, long timestamp) {
        setTimestamp(new File(stream.getPath()), timestamp);
    }

    private static boolean isSameTimestamp (Path source, Path dest) {
        return isUpToDate(source.toFile(), dest.toFile());
    }

    private static boolean hasTimestamp (Path source, long timestamp) {
        return hasTimestamp(source.toFile(), timestamp);
    }

    /**
     * @return <code>true</code> if <code>src</code>'s timestamp is <b>same</b> than <code>dest</code>, which means
     * they're the same timestamps.
     */
    public static boolean isUpToDate (File src, File dest) {
        long srcTimestamp = getTimestamp(src);
        long destTimestamp = getTimestamp(dest);

        // Only the source time is compared, against the destination's time. For example, src 1000
        // and dest 1000 gives true, while src 1000 and dest 2000 gives false.
        return hasTimestamp(src, destTimestamp);
    }

    private static boolean hasTimestamp (File src, long timestamp) {
        long srcTimestamp = getTimestamp(src);
        // A source time of -1 is rejected even when it equals the requested time.
        if (srcTimestamp != timestamp || srcTimestamp == -1) return false;
        return true;
    }

    /**
     * Current time.
     *
     * @return A timestamp in milliseconds.
     */
    private static long currentTime () {
        return System.currentTimeMillis();
    }

    private static long getTimestamp (File file) {
        if (GLc.android) return 0; // Always 0 on Android.
        return file.lastModified();
    }

    private static long getTimestamp (Path path) {
        return getTimestamp(path.toFile());
    }

    private static long latestTimestamp (Stream... filePaths) {
        // Starting at 0 makes an empty argument list yield 0 and keeps the result from ever going
        // below 0.
        long timestamp = 0;
        for (Stream filePath : filePaths) {
            File f = new File(filePath.getPath());
            timestamp = Math.max(timestamp, getTimestamp(f));
        }
        return timestamp;
    }

    private static long latestTimestamp (Array<Stream> src, Stream... resources) {
        long timestamp = 0;
        for (Stream filePath : src) {
            // Each element goes through the varargs overload as a one-element array. The resources
            // are folded in afterwards, so the result is the maximum over both groups.
            timestamp = Math.max(timestamp, latestTimestamp(filePath));
        }
        timestamp = Math.max(timestamp, latestTimestamp(resources));
        return timestamp;
    }

    private static long latestTimestamp (Stream[] src, Stream... resources) {
        long timestamp = 0;
        for (Stream filePath : src) {
            timestamp = Math.max(timestamp, latestTimestamp(filePath));
        }
        timestamp = Math.max(timestamp, latestTimestamp(resources));
        return timestamp;
    }
}
