/*
 * Static path and file helpers: string path conversion between slash styles, copying, recursive
 * delete and directory creation with retries, whole-file reads and Path listings. The copy helpers
 * take the destination first and the source second, then call Stream.copy with source first.
 * Listing errors are rethrown as RuntimeException.
 */
package ixledex.tool.io;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class FileUtils
{
    /** @see File#separator */
    public static final String SEPARATOR = File.separator;
    private static final int MAX_DELETE_ATTEMPTS = 3;
    private static final int MAX_WAIT_ATTEMPTS = 20;

    private FileUtils()
    {
    }

    public static String joinPaths(String path, String child)
    {
        // A null path gives the child alone in system form, and a null child returns path
        // unchanged. Otherwise the child, which toSystemPath always starts with a separator, is
        // appended to path after removeLastSeparator.
        if (path == null) return toSystemPath(child);
        if (child == null) return path;
        return Stream.removeLastSeparator(path) + toSystemPath(child);
    }

    public static String toSystemPath(String path)
    {
        // A single replace pass turns "a//b" into "a/b", but "a///b" only shrinks to "a//b";
        // backslashes are left as they are before the leading separator is added.
        path = path.replace("//", "/").replace("/", File.separator);
        if (!path.startsWith(File.separator))
        {
            path = File.separator + path;
        }
        return path;
    }

    public static String toUnixPath(String path)
    {
        // Backslashes are converted first, so a mixed pair such as \/ also collapses: dir\sub
        // becomes /dir/sub.
        path = path.replace("\\", "/");
        path = path.replace("//", "/");
        if (!path.startsWith("/")) path = "/" + path;
        return path;
    }

    private static void moveDirectory(Path target, Path resolve) throws IOException
    {
        try
        {
            // Moves resolve onto target. If the target already exists or is a non-empty directory,
            // resolve's tree is copied into target with follow on and resolve is then deleted.
            // Other IOExceptions propagate.
            Files.move(resolve, target);
        } catch (DirectoryNotEmptyException | FileAlreadyExistsException ex)
        {
            copyDirectory(target.toFile(), resolve.toFile(), true);
            deleteRecursively(resolve.toFile());
        }
    }

    public static void copyStreamTo(Stream dst, Stream src) throws IOException
    {
        File dstFile = new File(dst.getPath());
        File srcFile = new File(src.getPath());
        Stream.copy(srcFile, dstFile);
    }

    public static void copyFile(File dstFile, File srcFile) throws IOException
    {
        Stream.copy(srcFile, dstFile);
    }

    public static void copyDirectory(File dst, File src, boolean follow) throws IOException
    {
        createDirectories(dst);
        File[] childs = src.listFiles();
        // When src is unreadable or not a directory, only the created target remains.
        if (childs == null) return;// creating target is enough
        for (File child : childs)
        {
            if (child.isDirectory())
            {
                // With follow off, subdirectories are skipped and only the top-level files are
                // copied.
                if (follow)
                {
                    copyDirectory(new File(dst, child.getName()), child, follow);
                }
            }
            else
            {
                Stream.copy(child, new File(dst, child.getName()));
            }
        }
    }

    public static void deleteRecursively(File file)
    {
        // Deletes bottom-up, children before their directory; a plain file has a null listing and
        // is deleted directly.
        File[] files = file.listFiles();
        if (files != null)
        {
            for (File child : files)
            {
                if (child.isDirectory())
                {
                    deleteRecursively(child);
                }
                deleteWithRetry(child);
            }
        }
        deleteWithRetry(file);
    }

    public static boolean deleteStream(Stream stream)
    {
        return deleteWithRetry(new File(stream.getPath()));
    }

    public static boolean deleteWithRetry(File file)
    {
        int attempt = 0;
        boolean success;
        // The loop makes at most four delete calls with no pause between them, because attempt
        // reaches 4 before the check against MAX_DELETE_ATTEMPTS of 3 fails. It returns false when
        // the file is already gone, since File.delete reports false then.
        do
        {
            success = file.delete();
            attempt++;
        } while (!success && attempt <= MAX_DELETE_ATTEMPTS);
        return success;
    }

    /**
     * Loops until the directory exists, yielding and logging after each failure; it gives up after
     * MAX_WAIT_ATTEMPTS tries while creation keeps failing.
     */
    public static void createDirectories(File dirs)
    {
        boolean success;
        int attempt = 0;
        do
        {
            // Success is judged by exists, not by the mkdirs result, which is false when the
            // directory was already there; any existing entry at that path, even a regular file,
            // ends the loop.
            dirs.mkdirs();
            success = dirs.exists();
            attempt++;
            if (!success)
            {
                ParserUtils.yield();
                Log.println("mkdirs failed");
            }
        } while (!success && attempt < MAX_WAIT_ATTEMPTS);
    }

    public static boolean isDirectoryEmpty(File file)
    {
        String[] list = file.list();
        // A null listing, as for a missing or non-directory path, also counts as empty.
        if (list == null || list.length <= 0) return true;
        else return false;
    }

    public static byte[] readBytes(File file) throws IOException
    {
        // The buffer is sized from the length before opening and cast to int, so the file must be
        // under 2 GiB. A read may return fewer bytes than asked, hence the loop. End of stream
        // before the array is full throws EOFException.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file))
        {
            int read = 0;
            while (read < bytes.length)
            {
                int readed = in.read(bytes, read, bytes.length - read);
                if (readed < 0) throw new EOFException();
                read += readed;
            }
        }
        return bytes;
    }

    /**
     * Lists the direct children; I/O errors are rethrown unchecked.
     */
    public static final java.util.stream.Stream<Path> listChildren(Path dir)
    {
        try
        {
            // The returned stream holds an open directory handle; collectRecursive and FileWalker
            // close it with try-with-resources.
            return Files.list(dir);
        } catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private static List<Path> listAllRecursive(Path directory)
    {
        final Array<Path> result = new Array<>();
        collectRecursive(result, directory);
        return result;
    }

    private static void collectRecursive(List<Path> collector, Path directory)
    {
        final List<Path> allPaths;
        try (java.util.stream.Stream<Path> children = listChildren(directory))
        {
            allPaths = children.collect(Collectors.toList());
        }
        // Children are collected first, so the listing is closed before recursing.
        for (Path path : allPaths)
        {
            if (Files.isDirectory(path))
            {
                collectRecursive(collector, path);
            }
        }
        // Post-order, directories only: for root containing a, which contains b, the list is b, a,
        // root.
        collector.add(directory);
    }

    private static List<Path> listDirectories(Path dir)
    {
        try (java.util.stream.Stream<Path> children = Files.list(dir))
        {
            return children.filter((path)
                    -> Files.isDirectory(path))
                    .collect(Collectors.toList());
        } catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private static List<Path> listRegularFiles(Path dir)
    {
        try (java.util.stream.Stream<Path> children = Files.list(dir))
        {
            return children.filter((path)
                    -> Files.isRegularFile(path))
                    .collect(Collectors.toList());
        } catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public static final String getFileName(Path path)
    {
        String result = path.toFile().getName();
        // A root such as "/" has an empty name, so its path is used instead. A one-character path
        // is kept as is, and longer ones go through removeLastSeparator.
        if (result.isEmpty())
        {// empty name: fall back to the full path
            result = path.toFile().getPath();
            if (result.length() > 1)
            {
                result = Stream.removeLastSeparator(result);
            }
        }
        return result;
    }

    /**
     * File.getPath
     */
    public static final String getPathString(Path path)
    {
        return path.toFile().getPath();
    }

    /**
     * File.getAbsolutePath
     */
    public static final String getAbsolutePathString(Path path)
    {
        return getPathString(path.toAbsolutePath());
    }

    private static Path getParentPath(Path path)
    {
        return path.getParent();
    }

    private static String stripExtension(String path)
    {
        return new Stream(path).trimExtension().getPath();
    }

    private static String getPathExtension(Path path)
    {
        return new Stream(getPathString(path)).getExtension();
    }

    private static String getExtension(String path)
    {
        return new Stream(path).getExtension();
    }
}
