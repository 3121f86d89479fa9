/*
 * Reads and writes file modification times for File, Path and Stream inputs; every form is
 * converted to a File before getTimestamp or setModifiedTime is called. When GLc.android is set,
 * writes do nothing and reads return 0, so any two files then compare as having the same time. The
 * getLatestTimestamp overloads take the maximum over several paths, starting from 0.
 */
package app;

import com.ixledex.io.Stream;
import com.ixledex.opengl.GLc;
import com.ixledex.util.Array;

import java.io.File;
import java.nio.file.Path;

public class TimestampUtils {

    private static void setModifiedTime(final File file, final long timestamp) {
        if (GLc.android) {
            return;
        }
        final boolean result = file.setLastModified(timestamp);
        // The assert runs only when the JVM has assertions enabled. Otherwise a failed
        // setLastModified goes unnoticed, and filesystems that round stored times can also make
        // the check fail.
        assert result && getTimestamp(file) == timestamp;
    }

    private static void setModifiedTime(final Path path, final long timestamp) {
        setModifiedTime(path.toFile(), timestamp);
    }

    private static void setModifiedTime(final Stream path, final long timestamp) {
        setModifiedTime(new File(path.getPath()), timestamp);
    }

    private static boolean isSameTimestamp(final Path p0, final Path p1) {
        final File f0 = p0.toFile();
        final File f1 = p1.toFile();
        getTimestamp(f0);
        return hasTimestamp(f0, getTimestamp(f1));
    }

    private static boolean hasTimestamp(final Path p, final long timestamp) {
        return hasTimestamp(p.toFile(), timestamp);
    }

    private static boolean isSameTimestamp(final File f0, final File f1) {
        getTimestamp(f0);
        return hasTimestamp(f0, getTimestamp(f1));
    }

    private static boolean hasTimestamp(final File f, final long timestamp) {
        final long tstamp;
        // Equal values alone are not enough: -1 is rejected even when both sides match. On Android
        // both reads return 0, so the result is true.
        return (tstamp = getTimestamp(f)) == timestamp && tstamp != -1L;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static long getTimestamp(final File f) {
        if (GLc.android) {
            return 0L;
        }
        // File.lastModified returns 0 for a missing file or an I/O error, so such a file reads as
        // the epoch.
        return f.lastModified();
    }

    private static long getTimestamp(final Path p) {
        return getTimestamp(p.toFile());
    }

    private static long getLatestTimestamp(final Stream... paths) {
        // Starting at 0 means an empty argument list returns 0, and missing files add 0.
        long maxLastModified = 0L;
        for (final Stream path : paths) {
            maxLastModified = Math.max(maxLastModified, getTimestamp(new File(path.getPath())));
        }
        return maxLastModified;
    }

    private static long getLatestTimestamp(final Array<Stream> pathList, final Stream... paths) {
        long maxLastModified = 0L;
        for (final Stream path : pathList) {
            // Each list entry goes through the single-path varargs overload. For example, list
            // times 5 and 9 with a varargs time of 7 give 9.
            maxLastModified = Math.max(maxLastModified, getLatestTimestamp(path));
        }
        return Math.max(maxLastModified, getLatestTimestamp(paths));
    }

    private static long getLatestTimestamp(final Stream[] dependencies, final Stream... paths) {
        long maxLastModified = 0L;
        for (final Stream path : dependencies) {
            maxLastModified = Math.max(maxLastModified, getLatestTimestamp(path));
        }
        return Math.max(maxLastModified, getLatestTimestamp(paths));
    }

}
