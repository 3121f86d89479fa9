/*
 * Static file and path helpers. They rewrite path strings into rooted paths that use the platform
 * or forward-slash separators. They move, merge and delete directory trees, create directories
 * with retries, and list directory entries through Files.list, rethrowing IOException as
 * RuntimeException. A direct move that is refused falls back to a merge followed by a recursive
 * delete. Deletes and directory creation are retried a fixed number of times and report failure
 * through a return value or a log line, never an exception.
 */
package app;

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

public final class FileUtils {

    public static final String SEPARATOR = File.separator;
    /**
     * Counts retries after the first delete call, so at most 4 delete calls are made.
     */
    private static final int MAX_DELETE_ATTEMPTS = 3;
    /**
     * This is a count of mkdirs attempts, not a duration.
     */
    private static final int DEFAULT_TIMEOUT = 20;

    private FileUtils() {
    }

    private static String joinPath(final String parent, final String child) {
        // A null parent returns only the rooted child, and a null child returns the parent
        // unchanged. If both are null, toLocalRootedPath throws NullPointerException. For example,
        // with a null parent and child "x//y" on a system that uses "/", the result is "/x/y".
        return parent == null ? toLocalRootedPath(child) :
                child == null ? parent : Stream.removeLastSeparator(parent) + toLocalRootedPath(child);
    }

    private static String toLocalRootedPath(final String szPath) {
        String out;
        // Each pair of slashes is collapsed once, not repeatedly, so "a///b" becomes "a//b".
        // Separators are then swapped for the platform separator, for example "a/b" becomes "\a\b"
        // where the separator is a backslash.
        out = szPath.replace("//", "/").replace("/", SEPARATOR);
        if (!out.startsWith(SEPARATOR)) {
            out = SEPARATOR + out;
        }
        return out;
    }

    private static String toRootedSlashPath(final String path) {
        String out;
        // Backslashes become "/" before doubled slashes are collapsed, so "dir\file" becomes
        // "/dir/file".
        out = path.replace("\\", "/").replace("//", "/");
        if (!out.startsWith("/")) {
            out = "/" + out;
        }
        return out;
    }

    /**
     * 	Move or rename a {@link java.nio.file.Path}.
     */
    private static void moveDirectory(final Path target, final Path source) throws IOException {
        try {
            // With no copy options, Files.move refuses when the target already exists. Either
            // listed exception falls back to merging the source into the target and deleting the
            // source; other IOExceptions propagate.
            Files.move(source, target);
        } catch (DirectoryNotEmptyException | FileAlreadyExistsException ex) {
            // Note the argument order: target comes first here, while Files.move above takes the
            // source first.
            mergeDirectory(target.toFile(), source.toFile(), true);
            deleteRecursively(source.toFile());
        }
    }

    private static void copyStreamFile(final Stream targetFile, final Stream sourceFile) throws IOException {
        Stream.copy(new File(sourceFile.getPath()), new File(targetFile.getPath()));
    }

    private static void copyFile(final File targetFile, final File sourceFile) throws IOException {
        Stream.copy(sourceFile, targetFile);
    }

    /**
     * 	Does not delete the source directory.
     */
    private static void mergeDirectory(final File target, final File source, final boolean recursive) throws IOException {
        // The target is created before the source is listed, so it exists even when the source
        // cannot be listed and the method returns early.
        ensureDirectory(target);
        final File[] files;
        if ((files = source.listFiles()) == null) {
            return;
        }
        for (final File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    // When recursive is false, subdirectories are skipped entirely and only
                    // top-level files are copied.
                    mergeDirectory(new File(target, file.getName()), file, recursive);
                }
            } else {
                Stream.copy(file, new File(target, file.getName()));
            }
        }
    }

    /**
     * Children are deleted before their parent, since File.delete fails on a non-empty directory.
     * Failures are not reported, so a partial delete goes unnoticed by the caller.
     */
    public static void deleteRecursively(final File dir) {
        File[] files;
        if ((files = dir.listFiles()) != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                }
                deleteWithRetry(file);
            }
        }
        deleteWithRetry(dir);
    }

    private static boolean deleteStream(final Stream stream) {
        return deleteWithRetry(new File(stream.getPath()));
    }

    private static boolean deleteWithRetry(final File file) {
        int tries = 0;
        boolean result;
        do {
            result = file.delete();
        } while (!result && ++tries <= MAX_DELETE_ATTEMPTS);
        return result;
    }

    /**
     * Nothing is returned, so callers cannot tell whether creation gave up. An existing directory
     * passes on the first check after one mkdirs call.
     */
    public static void ensureDirectory(final File dir) {
        boolean result;
        int tries = 0;
        // This loops until the directory exists, giving up after DEFAULT_TIMEOUT tries.
        do {
            dir.mkdirs();
            if (!(result = dir.exists())) {
                // The thread yields through ParserUtils before the next attempt.
                ParserUtils.yield();
                Log.println("mkdirs failed");
            }
        } while (!result && ++tries < DEFAULT_TIMEOUT);
    }

    private static boolean isEmptyDirectory(final File dir) {
        final String[] szDirList;
        // A directory that cannot be listed, so that list returns null, counts as empty.
        return (szDirList = dir.list()) == null || szDirList.length <= 0;
    }

    private static byte[] readBytes(final File in) throws IOException {
        final byte[] bytes = new byte[(int) in.length()];
        int read;
        try (final FileInputStream inputStream = new FileInputStream(in)) {
            // A single read may return fewer bytes than asked for, so the loop keeps filling from
            // offset i. Reaching end of stream before the buffer is full raises EOFException.
            for (int i = 0; i < bytes.length; ) {
                read = inputStream.read(bytes, i, bytes.length - i);
                if (read < 0) {
                    throw new EOFException();
                }
                i += read;
            }
        }
        return bytes;
    }

    public static final java.util.stream.Stream<Path> listEntries(final Path path){
        try {
            // The returned stream holds an open directory handle, so callers must close it. Both
            // callers in this class use try-with-resources.
            return Files.list(path);
        }catch (final IOException ex){
            throw new RuntimeException(ex);
        }
    }

    private static List<Path> listAllRecursively(final Path path) {
        final List<Path> out;
        collectRecursively(out = new Array<>(), path);
        return out;
    }

    /**
     * Only directories are collected, in post-order, with the root added last. For example,
     * root/a/b yields [root/a/b, root/a, root].
     */
    private static void collectRecursively(final List<Path> out, final Path path) {
        final List<Path> children;
        try (final java.util.stream.Stream<Path> entries = listEntries(path)) {
            children = entries.collect(Collectors.toList());
        }
        for (final Path child : children) {
            if (Files.isDirectory(child)) {
                collectRecursively(out, child);
            }
        }
        out.add(path);
    }

    private static List<Path> listDirectories(final Path path) {
        try {
            try (final java.util.stream.Stream<Path> entries = Files.list(path)) {
                // The list is built inside the try, so the directory stream is closed before the
                // result is returned.
                return entries.filter(child -> Files.isDirectory(child)).collect(Collectors.toList());
            }
        }catch (final IOException ex){
            throw new RuntimeException(ex);
        }
    }

    private static List<Path> listRegularFiles(final Path path) {
        try{
            try (final java.util.stream.Stream<Path> entries = Files.list(path)) {
                return entries.filter(child -> Files.isRegularFile(child)).collect(Collectors.toList());
            }
        }catch (final IOException ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * getName is empty for a root such as "/". The code then falls back to the whole path: "/" is
     * returned as is, and longer paths go through Stream.removeLastSeparator.
     */
    public static final String getBaseName(final Path path) {
        String baseName;
        if (!(baseName = path.toFile().getName()).isEmpty()) {
            return baseName;
        }
        baseName = path.toFile().getPath();
        if (baseName.length() > 1) {
            return Stream.removeLastSeparator(baseName);
        }
        return baseName;
    }

    public static final String getPathString(final Path path) {
        return path.toFile().getPath();
    }

    public static final String getAbsolutePathString(final Path path) {
        // Relative paths are resolved against the process's current working directory.
        return getPathString(path.toAbsolutePath());
    }

    private static Path getParentPath(final Path path){
        return path.getParent();
    }

    private static String removeExtension(final String szPath){
        return new Stream(szPath).trimExtension().getPath();
    }

    private static String getPathExtension(Path path){
        return new Stream(FileUtils.getPathString(path)).getExtension();
    }

    private static String getExtensionOf(final String szPath){
        return new Stream(szPath).getExtension();
    }


}
