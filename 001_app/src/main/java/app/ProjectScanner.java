/*
 * Walks a directory tree from rootDir as the processor of its own Task. It counts visited
 * directories and files whose lowercased extension appears in the exclusion list. When the task
 * runs, processTask starts the walk at rootDir with an empty relative path and returns true. The
 * relative path grows by one base name per level of recursion.
 */
package app;

import com.ixledex.io.Stream;
import com.ixledex.threading.Task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class ProjectScanner implements Task.TaskProcessor<Boolean> {

    private final Task<Boolean> task;
    private final Path rootDir;
    private final boolean recursive;
    private final ScanListener listener;
    private String[] excludedExtensions;

    private int directoryCount = 0;
    private int rejectedFileCount = 0;
    private int scanErrorCount = 0;

    private ProjectScanner(final Path rootDir, final boolean recursive, final ScanListener listener) {
        // The Task gets this object before the other fields are set; the fields are read only once
        // the task runs.
        this.task = new Task<>(this);
        this.rootDir = rootDir;
        this.recursive = recursive;
        this.listener = listener;
        this.excludedExtensions = new String[0];
    }

    private void setExcludedExtensions(final List<String> exts) {
        // Replaces any earlier list. Entries are lowercased when stored and extensions when
        // compared, so matching ignores case; for example, an excluded "PNG" matches "photo.png".
        this.excludedExtensions = new String[exts.size()];
        for (int i = 0; i < excludedExtensions.length; i++) {
            final String ext = exts.get(i);
            this.excludedExtensions[i] = ext.toLowerCase();
        }
    }

    private Boolean scan() {
        scanDirectory(this.rootDir, "");
        return true;
    }

    private void onStart() {

    }

    private void scanDirectory(final String path) {
        this.scanDirectory(this.rootDir, path);
    }

    private void scanDirectory(final Path folderPath, final String path) {
        // The root is counted as well, so a root with two subdirectories gives 3 when recursive
        // and 1 when not.
        directoryCount++;
        final List<Path> children;
        // listEntries rethrows IOException as RuntimeException, so one unreadable directory ends
        // the whole scan with that exception out of processTask.
        try (final java.util.stream.Stream<Path> entries = FileUtils.listEntries(folderPath)) {
            children = entries.collect(Collectors.toList());
        }
        for (final Path child : children) {
            if (Files.isDirectory(child)) {
                if (recursive) {
                    scanDirectory(child, path.isEmpty() ? FileUtils.getBaseName(child)
                            : path + FileUtils.SEPARATOR + FileUtils.getBaseName(child));
                }
            } else {
                // Every entry that is not a directory takes this branch. Its extension is read
                // from the absolute path and lowercased before the check.
                if (!isExtensionAllowed(new Stream(FileUtils.getAbsolutePathString(child)).getExtension().toLowerCase())) {
                    rejectedFileCount++;
                }
            }
        }
    }

    private boolean isExtensionAllowed(final String ext) {
        // With an empty exclusion list, every extension is allowed, so no file
        // is counted as rejected.
        if (this.excludedExtensions.length == 0) {
            return true;
        }
        for (final String excluded : this.excludedExtensions) {
            // The comparison is exact, so entries must use the same form as Stream.getExtension
            // returns, for example with or without a leading dot.
            if (excluded.equals(ext)) {
                return false;
            }
        }
        return true;
    }

    private Task<Boolean> getTask() {
        return this.task;
    }

    private int getDirectoryCount() {
        return directoryCount;
    }

    private int getRejectedFileCount() {
        return rejectedFileCount;
    }

    private int getErrorCount() {
        return 0;
    }

    /**
     * This is the Task.TaskProcessor entry point; the boolean result is boxed as an Object.
     */
    @Override
    public final Object processTask(final Task task) throws Throwable{
        this.scanDirectory(this.rootDir, "");
        return true;
    }

    public interface ScanListener {

        void execute() throws Exception;

        void onDone();

    }

}
