/*
 * Checks DirectorySync, which makes a target folder mirror a source folder. Each test builds both
 * trees in a temp folder with write, runs one sync and reads the result. The first test covers
 * copying, deleting target-only entries and exclusions on both sides. The second shows that files
 * are compared by size and timestamp only, never by content.
 */
package ixledex.tool.io;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DirectorySyncTest
{
    @TempDir
    Path dir;

    /**
     * Creates any missing parent folders, so nested paths such as src/sub/deep can be written in
     * one call.
     */
    private File write(String path, String text) throws IOException
    {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return file.toFile();
    }

    private String read(String path) throws IOException
    {
        return Files.readString(dir.resolve(path));
    }

    @Test
    void mirrorsSourceOntoTargetOnly() throws IOException
    {
        write("src/a.txt", "new a");
        write("src/sub/deep/b.txt", "b");
        write("src/.git/config", "git");
        write("src/tmp/scratch", "tmp");
        write("dst/a.txt", "old");
        write("dst/stale.txt", "stale");
        write("dst/old/x.txt", "x");
        write("dst/tmp/keep", "kept");

        // The constructor takes the target first and the source second.
        DirectorySync sync = new DirectorySync(dir.resolve("dst").toFile(), dir.resolve("src").toFile());
        sync.addExclusion(".git");
        // The entry with slashes names a tmp folder; it keeps src/tmp from being copied and
        // dst/tmp/keep from being deleted.
        sync.addExclusion("/tmp/");
        sync.run();

        assertEquals("new a", read("dst/a.txt"));
        assertEquals("b", read("dst/sub/deep/b.txt"));
        assertFalse(Files.exists(dir.resolve("dst/stale.txt")));
        assertFalse(Files.exists(dir.resolve("dst/old")));
        assertFalse(Files.exists(dir.resolve("dst/.git")), "excluded source entries are not copied");
        assertEquals("kept", read("dst/tmp/keep"), "excluded target entries are not deleted");
        assertEquals("git", read("src/.git/config"), "the source is never changed");
    }

    @Test
    void filesOfSameSizeAndTimestampCountAsEqual() throws IOException
    {
        File source = write("src/same.txt", "aaaa");
        File target = write("dst/same.txt", "bbbb");
        File sourceChanged = write("src/changed.txt", "cccc");
        File targetChanged = write("dst/changed.txt", "dddd");
        // same.txt has equal sizes and timestamps on both sides, so it stays bbbb; changed.txt has
        // an older target timestamp, so it is copied.
        FileTimestamps.setTimestamp(source, 1_600_000_000_000L);
        FileTimestamps.setTimestamp(target, 1_600_000_000_000L);
        FileTimestamps.setTimestamp(sourceChanged, 1_600_000_000_000L);
        FileTimestamps.setTimestamp(targetChanged, 1_500_000_000_000L);

        new DirectorySync(dir.resolve("dst").toFile(), dir.resolve("src").toFile()).run();

        assertEquals("bbbb", read("dst/same.txt"), "no content is compared");
        assertEquals("cccc", read("dst/changed.txt"));
    }
}
