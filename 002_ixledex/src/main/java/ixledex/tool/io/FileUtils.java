/*
 * Collects static helpers over java.io.File, NIO Path and the library's Stream type. They cover
 * path string normalization, copying, moving, deleting and directory creation, reading a whole
 * file into memory, and listing directory contents. Delete and directory creation retry in bounded
 * loops and report by return value or log line rather than by exception. The NIO listing helpers
 * rethrow IOException as RuntimeException.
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

public final class FileUtils {

    public static final String SEPARATOR = File.separator;
    /**
     * Bounds the delete loop in deleteWithRetry.
     */
    private static final int MAX_DELETE_RETRIES = 3;
    /**
     * Bounds the attempt loop in ensureDirectory.
     */
    private static final int MAX_CREATE_ATTEMPTS = 20;

    private FileUtils() {}

    /* -------------------------------------------------------------------------------------------------- */
    /* -- PATH -- */
    private static String joinPath(final String absPath, final String filePath) {
        // A null base yields just the normalized file path; a null file path yields the base
        // unchanged.
        if (absPath == null) {
            return toNativePath(filePath);
        }
        if (filePath == null) {
            return absPath;
        }
        return Stream.removeLastSeparator(absPath) + toNativePath(filePath);
    }

    private static String toNativePath(final String filePath) {
        String path;
        // 1. Replace '/' with native separator
        // 2. Ensure path starts with native separator
        path = filePath.replace("//", "/").replace("/", File.separator);
        if (!path.startsWith(File.separator)) {
            path = File.separator + path;
        }
        return path;
    }

    private static String toUnixPath(final String filePath) {
        String path;
        // 1. Replace '\' with '/'
        // 2. Make sure single slashes
        // 3. Ensure path starts with '/'
        path = filePath.replace("\\", "/").replace("//", "/");
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    /* -- MOVE, COPY, DELETE -- */
    /**
     * Move a file to a new location.<br>
     * If the source is a directory <b>with</b> contents, it is copied and then deleted.
     */
    private static void moveFile(final Path newPath, final Path originPath) throws IOException {
        // When Files.move fails with either caught exception, the origin is copied recursively
        // into the new path and then deleted.
        try {
            Files.move(originPath, newPath);
        } catch (DirectoryNotEmptyException | FileAlreadyExistsException ex) {
            copyDirectory(newPath.toFile(), originPath.toFile(), /* recursive= */true);
            deleteRecursive(originPath.toFile());
        }
    }

    private static void copyStreams(final Stream newStream, final Stream originStream) throws IOException {
        final File newFile;
        newFile = new File(newStream.getPath());
        // copy file or directory
        Stream.copy(new File(originStream.getPath()), newFile);
    }

    public static void copyFile(final File newFile, final File originFile) throws IOException {
        // Parameters are destination first, while Stream.copy is called with the origin first.
        Stream.copy(originFile, newFile);
    }

    private static void copyDirectory(final File newFileOrDir, final File originFileOrDir, final boolean recursive) throws IOException {
        // The destination directory is created even when the origin has nothing to list.
        ensureDirectory(newFileOrDir);
        final File[] files;
        // listFiles returns null when the origin is missing or is not a directory; only the empty
        // destination then remains.
        if ((files = originFileOrDir.listFiles()) == null) {
            return;
        }
        File file;
        for (int i = 0; i < files.length; i++) {
            if ((file = files[i]).isDirectory()) {
                // Without recursive, subdirectories are skipped entirely and only the top-level
                // files are copied.
                if (recursive) {
                    copyDirectory(new File(newFileOrDir, file.getName()), file, recursive);
                }
            } else {
                Stream.copy(file, new File(newFileOrDir, file.getName()));
            }
        }
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory.
     * Failures are not reported to the caller.
     */
    public static void deleteRecursive(final File directory) {
        File[] files;
        if ((files = directory.listFiles()) != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteRecursive(f);
                }
                deleteWithRetry(f);
            }
        }
        deleteWithRetry(directory);
    }

    private static boolean deleteStream(final Stream stream) {
        return deleteWithRetry(new File(stream.getPath()));
    }

    public static boolean deleteWithRetry(File file) {
        boolean deleted;
        int counter = 0;
        // The loop continues while counter <= MAX_DELETE_RETRIES. With the value 3, deletion is
        // tried at counter 1, 2, 3 and 4, so up to four attempts before false is returned.
        do {
            deleted = file.delete();
            counter++;
        } while (!deleted && counter <= MAX_DELETE_RETRIES);
        return deleted;
    }

    /**
     * Loops until the directory exists, giving up after MAX_CREATE_ATTEMPTS attempts.
     */
    public static void ensureDirectory(File directory) {
        boolean exists;
        int attempts = 0;
        do {
            // The result of mkdirs is not used; success is judged by exists afterwards, which also
            // covers a directory that already existed.
            directory.mkdirs();
            if (!(exists = directory.exists())) {
                ParserUtils.yield();
                Log.println("mkdirs failed");
            }

        } while (!exists && ++attempts < MAX_CREATE_ATTEMPTS);
    }

    private static boolean isEmptyDirectory(final File dir) {
        final String[] childs;
        // A null listing, meaning not a directory or not readable, counts as empty.
        if ((childs = dir.list()) != null && childs.length > 0) {
            return false;
        }
        return true;
    }

    /**
     * Reads the bytes of a file into a byte array in memory and returns the array.
     */
    public static byte[] readBytes(final File file) throws IOException {
        // The buffer is sized from the file length at call time.
        final byte[] image = new byte[(int) file.length()];
        try (FileInputStream p = new FileInputStream(file)) {
            // read may return fewer bytes than asked, so reading continues until the buffer is
            // full. An EOFException is thrown if the file ends first.
            for (int i = 0, length; i < image.length;) {
                if ((length = p.read(image, i, image.length - i)) < 0) {
                    throw new EOFException();
                }
                i += length;
            }
        }
        return image;
    }

    public static final java.util.stream.Stream<Path> listChildren(final Path dir) {
        try {
            // The returned stream holds an open directory handle, so the caller must close it.
            return Files.list(dir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<Path> listRecursive(final java.nio.file.Path directory) {
        final List<java.nio.file.Path> fileList;
        // result
        fileList = new Array<>();
        // Run recursive
        addRecursive(fileList, directory);
        return fileList;
    }

    /**
     * Adds only directories, in post-order: children come before their parent. listRecursive
     * therefore returns the deepest directories first and the starting directory last. Regular
     * files are never added.
     */
    private static void addRecursive(final List<java.nio.file.Path> fileList, final java.nio.file.Path directory) {
        java.nio.file.Path file;
        final List<java.nio.file.Path> children;
        try (java.util.stream.Stream<java.nio.file.Path> childStream = listChildren(directory)) {
            children = childStream.collect(Collectors.toList());
        }
        for (java.nio.file.Path path : children) {
            file = path;
            if (Files.isDirectory(file)) {
                addRecursive(fileList, file);
            }
        }
        // Add original directory
        fileList.add(directory);
    }

    /**
     * List all sub directories in a directory
     */
    private static List<Path> listDirectories(final Path directory) {
        try (java.util.stream.Stream<Path> children = Files.list(directory)) {
            // Lists direct children only; nested directories are not descended into.
            return children.filter(path -> Files.isDirectory(path)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<Path> listRegularFiles(final Path directory) {
        try (java.util.stream.Stream<Path> children = Files.list(directory)) {
            return children.filter(path -> Files.isRegularFile(path)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns file name without parent path.
     */
    public static final String getFileName(final Path filePath) {
        String str;
        // File.getName is empty for a root path, and the full path is used instead. Example: "/"
        // has length 1 and is returned as is, while a longer root has its trailing separator
        // removed.
        if ((str = filePath.toFile().getName()).isEmpty()) {
            if ((str = filePath.toFile().getPath()).length() > 1) {
                str = Stream.removeLastSeparator(str);
            }
        }
        return str;
    }

    /**
     * Returns platform dependent Path String
     */
    public static final String toPathString(final Path dirPath) {
        return dirPath.toFile().getPath();
    }

    /**
     * Returns absolute path string
     */
    public static final String toAbsolutePathString(final Path fileOrDirPath) {
        // A relative path is resolved against the current working directory before conversion.
        return toPathString(fileOrDirPath.toAbsolutePath());
    }

    private static Path parentOf(final Path path) {
        // Path.getParent returns null for a root or for a single-element relative path.
        return path.getParent();
    }

    private static String removeExtension(final String path) {
        return new Stream(path).trimExtension().getPath();
    }

    /* -- File Utils -- */
    private static String getPathExtension(final Path path) {
        return new Stream(toPathString(path)).getExtension();
    }

    private static String getExtension(final String absolutePath) {
        return new Stream(absolutePath).getExtension();
    }

}
