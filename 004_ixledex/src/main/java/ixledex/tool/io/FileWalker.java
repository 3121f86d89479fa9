/*
 * Walks a directory tree on a Task and hands each file that passes an optional extension filter to
 * a listener. processTask walks from root into every subdirectory, then calls the listener's
 * onFinished and returns true. Each file is reported with its directory path relative to root.
 * Counters track directories visited, files reported and listener failures.
 */
package ixledex.tool.io;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.threading.Task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public final class FileWalker implements Task.TaskProcessor<Boolean>
{
    private final Task<Boolean> task = new Task<>(this);
    private final Path root;
    private final boolean recursive;
    private final FileListener listener;
    private String[] extensions;
    private int directoryCount = 0;
    private int fileCount = 0;
    private int errorCount = 0;

    public FileWalker(Path root, FileListener listener)
    {
        this.root = root;
        this.recursive = true;
        this.listener = listener;
        this.extensions = new String[0];// no filter
    }

    private void setExtensions(List<String> extensions) {
        this.extensions = new String[extensions.size()];
        for (int i = 0; i < this.extensions.length; i++) {
            String e = extensions.get(i);
            // Stored lowercase and compared with the lowercased file extension, so matching
            // ignores case: a filter entry "PNG" accepts an extension read as "Png".
            this.extensions[i] = e.toLowerCase();
        }
    }

    private Boolean walk() {
        walkDirectory(root, "");
        // Not reached if listing a directory fails, since that RuntimeException is not caught.
        listener.onFinished();
        return Boolean.TRUE;
    }

    private void onFinished() {
    }

    private void walkFrom(String relativePath)
    {
        walkDirectory(root, relativePath);
    }

    private void walkDirectory(Path directory, String relative)
    {
        directoryCount++;
        List<Path> paths;
        try (java.util.stream.Stream<Path> children = FileUtils.listChildren(directory))
        {
            // Children are collected first, so the listing stream is closed before recursing into
            // subdirectories.
            paths = children.collect(Collectors.toList());
        }
        for (Path path : paths)
        {
            if (Files.isDirectory(path))
            {
                // Files directly under root get an empty relative path; files in root/a/b get "a"
                // + separator + "b".
                String deeper = relative.isEmpty() ?
                        FileUtils.getFileName(path) : relative + FileUtils.SEPARATOR + FileUtils.getFileName(path);
                walkDirectory(path, deeper);
                continue;
            }

            Stream resourcePath = new Stream(FileUtils.getAbsolutePathString(path));

            // filter files by extension
            String extension = resourcePath.getExtension();
            String extensionCase = extension.toLowerCase();
            if (isExtensionExcluded(extensionCase))
            {
                continue;
            }
            fileCount++;
            // A listener exception is logged and counted, and the walk continues with the next
            // entry.
            try
            {
                listener.onFile(path, relative);
            } catch (Throwable ex)
            {
                Log.printStack(ex);
                errorCount++;
                continue;
            }
        }
    }

    private boolean isExtensionExcluded(String extension)
    {
        // The file is excluded only when a filter exists and none of its entries equals the
        // extension.
        if (this.extensions.length == 0)
            return false;
        for (String e : this.extensions)
        {
            if (e.equals(extension))
            {
                return false;
            }
        }
        return true;
    }

    public final Task<Boolean> getTask() {
        return task;
    }

    private int getDirectoryCount() {
        return directoryCount;
    }

    private int getFileCount() {
        return fileCount;
    }

    private int getErrorCount() {
        return errorCount;
    }

    @Override
    public final Boolean processTask(Task<Boolean> task) throws Throwable
    {
        return walk();
    }

    public interface FileListener
    {
        void onFile(Path file, String directory) throws Exception;

        void onFinished();
    }
}
