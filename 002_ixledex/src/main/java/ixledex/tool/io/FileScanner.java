package ixledex.tool.io;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.threading.Task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A thread task scanning a directory recursively and passing the files found to a callback.
 * <p>
 * When extensions are set (see {@link #setExtensions(List)}), only files having one of them are passed to
 * {@link Callback#onFile(Path)}.
 */
public final class FileScanner implements Task.TaskProcessor<Boolean> {
    /**
     * The task running this scan.
     *
     * @see #getTask()
     */
    private final Task<Boolean> task;

    /**
     * The top-level directory to start scanning from.
     */
    private final Path root;

    /**
     * <code>true</code> to recursively scan child directories for files.
     */
    private final boolean recursive;

    /**
     * Callback receiving the scanned files.
     */
    private final Callback callback;

    /**
     * The extensions (in lowercase) a file must have to be processed; empty to process all files.
     */
    private String[] extensions;

    /**
     * Constructs a FileScanner for the given root directory.
     *
     * @param root       The root path to scan for files to process.
     * @param callback   Called on all files found, callback is also called when the file scan is complete.
     */
    public FileScanner(Path root, Callback callback) {
        this.task = new Task<Boolean>(this);
        this.root = root;
        // Always true here, so every scan goes down into child directories.
        this.recursive = true;
        this.callback = callback;
        this.extensions = new String[0];
    }

    /**
     * Replaces the extensions files are compared against. File extensions are always compared in lowercase.
     *
     * @param extensions The file extensions a scanned file must have to be processed.
     */
    private void setExtensions (List<String> extensions) {
        // The stored array is rebuilt in lowercase, because matchesFilter compares with equals and
        // callers lowercase the file extension first.
        this.extensions = new String[extensions.size()];
        for (int i = 0; i < this.extensions.length; i++) {
            String extension = extensions.get(i);
            this.extensions[i] = extension.toLowerCase();
        }
    }

    /**
     * Start scanning the root directory
     */
    private Boolean scan() {
        // onComplete runs only after the whole tree has been walked; an exception from listing a
        // directory skips it.
        scanDirectory(root, "");
        callback.onComplete();
        return true;
    }

    private void reset () {
    }

    /**
     * Scans the root directory with the given relative path.
     */
    private void scanFrom (String subPath) {
        scanDirectory(root, subPath);
    }

    /**
     * Calls {@link Callback#onFile(Path)} for each file contained in the given directory and its child directories.
     * Files filtered out by the extensions (see {@link #setExtensions(List)}) are not passed on.
     */
    private void scanDirectory (Path directory, String currentPath) {
        // Counts every directory visited, the root included, so a scan of a root with two child
        // directories ends with a count of three.
        directoryCount++;
        // Children are collected into a list before the loop, so the directory stream is fully
        // read before any recursion or callback runs.
        final List<Path> children;
        try (java.util.stream.Stream<Path> childStream = FileUtils.listChildren(directory)) {
            children = childStream.collect(Collectors.toList());
        }
        for (Path path : children) {
            if (Files.isDirectory(path)) {
                // Recurse, extending the relative path with the directory's name.
                scanDirectory(path, currentPath.isEmpty() ? FileUtils.getFileName(path) : currentPath + FileUtils.SEPARATOR + FileUtils.getFileName(path));
            } else {
                Stream stream = new Stream(FileUtils.getAbsolutePathString(path));

                // Ignore files whose extension is not one of the set extensions
                if (!matchesFilter(stream.getExtension().toLowerCase())) {
                    // fileCount only counts files passed to the callback, not files skipped by the
                    // filter.
                    fileCount++;
                    try {
                        callback.onFile(path);
                    } catch (Throwable e) {
                        Log.printStack(e);
                        errorCount++;
                    }
                }
            }
        }
    }

    /**
     * Returns true when the file must be skipped: false when no extensions are set, false on an
     * exact match with a lowercase extension, true otherwise.
     */
    private boolean matchesFilter (String extension) {
        // An empty extension list lets every file through.
        if (extensions.length == 0) return false;
        for (String ext : extensions) {
            if (ext.equals(extension)) return false;
        }
        return true;
    }

    /**
     * The task running this scan.
     */
    public final Task<Boolean> getTask () {
        return task;
    }

    /**
     * The number of directories visited so far during this scan.
     */
    private int directoryCount = 0;

    /**
     * The number of files visited so far during this scan.
     */
    private int fileCount = 0;

    /**
     * The number of exceptions thrown when visiting a file in this scan.
     */
    private int errorCount = 0;

    private int getDirectoryCount() {
        return directoryCount;
    }

    private int getFileCount() {
        return fileCount;
    }

    private int getErrorCount() {
        return errorCount;
    }

    public interface Callback {
        /**
         * Called on a scanned path.
         *
         * @param path         The file to process
         * @throws Exception The exception to raise to the thread
         */
        void onFile (Path path) throws Exception;


        /**
         * Called once the scan is complete.
         */
        void onComplete();
    }

    /**
     * Called when the Task is run; scans the root directory.
     *
     * @param task The Task that has been run.
     * @return Always <code>true</code>
     */
    @Override
    public final Boolean processTask(Task task) {
        scan();
        return true;
    }
}
