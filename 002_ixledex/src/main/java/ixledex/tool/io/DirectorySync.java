/*
 * Mirrors a source directory into a target directory, one way. Relative paths starting at the root
 * separator are walked breadth first. For each directory reached, both sides are listed,
 * subdirectories are matched by name, and files are matched by name, then compared by length and
 * FileTimes.isUpToDate. Missing target directories are created and new or changed files are
 * copied. Directories and files that exist only in the target are deleted. Excluded relative paths
 * are skipped on both sides, so they are neither copied nor deleted. While paused is true, the
 * same walk runs but every create, copy and delete is skipped.
 */
package ixledex.tool.io;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;

public class DirectorySync implements Runnable {

    private final static String SEPARATOR = File.separator;
    private final static boolean verbose = false;

    private final File sourceDir;
    private final File targetDir;
    /**
     * When true, every step that would change the target is skipped, but the traversal and
     * classification still run.
     */
    private boolean paused;
    /**
     * Holds normalized relative paths that begin with the separator, compared against each child's
     * relative path.
     */
    private final Array<String> excludedPaths;

    public static void main(String[] args) {
        // The constructor takes the target directory first and the source second.
        DirectorySync target = new DirectorySync(new File("E:\\tmp\\dir2"), new File("E:\\tmp\\dir1"));

        // Setting paused here makes run walk and classify both trees without changing the target.
        target.paused = true;
        target.addExclusion(".git");
        target.addExclusion(".gitignore");
        target.addExclusion("tmp");
        target.addExclusion("assets-build");
        target.run();
    }

    private DirectorySync(File targetDir, File sourceDir) {
        this.targetDir = targetDir;
        this.sourceDir = sourceDir;
        this.paused = false;
        this.excludedPaths = new Array<>();
    }

    private void pause() {
        this.paused = true;
    }

    /**
     * Add an exclusion path.
     * E.g. "Dir1/Dir2" matches any directory or file with this relative path from root dir.
     */
    private void addExclusion(String exPath) {
        // Example on Windows: "/assets-build/" becomes "\assets-build\", is trimmed to
        // "assets-build", then gets the leading separator, giving "\assets-build". That matches
        // only the entry with that exact relative path from the root, not the same name deeper
        // down.
        String ex = exPath.replace("/", SEPARATOR).replace("\\", SEPARATOR);
        while (ex.startsWith(SEPARATOR)) ex = ex.substring(1);
        while (ex.endsWith(SEPARATOR)) ex = ex.substring(0, ex.length() - 1);
        ex = SEPARATOR + ex;
        this.excludedPaths.add(ex);
    }

    @Override
    public void run() {
        // Directory lists
        final HashMap<String, File> lSourDirs = new HashMap<>();
        // All working collections are allocated once and cleared before each directory is
        // processed.
        final HashMap<String, File> lSourFiles = new HashMap<>();
        final Array<File> lSourExcluded = new Array<>();
        final HashMap<String, File> lTargDirs = new HashMap<>();
        final HashMap<String, File> lTargFiles = new HashMap<>();
        final Array<File> lTargExcluded = new Array<>();
        final Array<File> lCommonDirs = new Array<>();
        final Array<File> lSourceDirs = new Array<>();
        final Array<File> lTargetDirs = new Array<>();
        // File lists
        final Array<File> lIdenticalFiles = new Array<>();
        final Array<File> lNewFiles = new Array<>();
        final Array<File> lChangedFiles = new Array<>();
        final Array<File> lTargetFiles = new Array<>();

        // add appends to the tail and pop takes from the head, so directories are visited breadth
        // first. The root is the bare separator, so joinPath adds no second separator below it.
        final Deque<String> queue = new ArrayDeque<>();
        queue.add(SEPARATOR);
        while (!queue.isEmpty()) {
            final String childPath = queue.pop();
            // An excluded directory is skipped whole: it is not listed, compared or changed on
            // either side.
            if (!this.excludedPaths.contains(childPath)) {
                final File sourChild = new File(this.sourceDir, childPath);
                final File targChild = new File(this.targetDir, childPath);

                lSourDirs.clear();
                lSourFiles.clear();
                lSourExcluded.clear();
                // If the target directory does not exist, its listing comes back empty, so every
                // source entry in it is classified as new.
                this.collectEntries(sourChild, childPath, lSourDirs, lSourFiles, lSourExcluded);

                lTargDirs.clear();
                lTargFiles.clear();
                lTargExcluded.clear();
                this.collectEntries(targChild, childPath, lTargDirs, lTargFiles, lTargExcluded);

                lCommonDirs.clear();
                lSourceDirs.clear();
                lTargetDirs.clear();
                classifyByName(lSourDirs, lTargDirs, lCommonDirs, lSourceDirs, lTargetDirs);

                // Directories present on both sides are queued so their contents are compared on a
                // later pass.
                for (File cmDir : lCommonDirs) {
                    queue.add(joinPath(childPath, cmDir.getName()));
                }

                for (File soDir : lSourceDirs) {
                    // Source-only directories are queued as well. When the walk reaches them, the
                    // freshly created target directory is empty, so all their files are copied.
                    // While paused, the directory is not created, but it is still walked.
                    queue.add(joinPath(childPath, soDir.getName()));
                    final File newTargDirChild = new File(targChild, soDir.getName());
                    if (!this.paused) {
                        FileUtils.ensureDirectory(newTargDirChild);
                    }
                }

                // Directories only in the target are removed along with their contents.
                for (File taDir : lTargetDirs) {
                    if (!this.paused) {
                        // Target-only directories are not queued, so nothing below them is visited
                        // before deletion. Excluded target entries never reach this list, so they
                        // survive.
                        FileUtils.deleteRecursive(taDir);
                    }
                }

                lIdenticalFiles.clear();
                lNewFiles.clear();
                lChangedFiles.clear();
                lTargetFiles.clear();
                // Files classed as identical are left untouched.
                classifyByContent(lSourFiles, lTargFiles, lIdenticalFiles, lNewFiles, lChangedFiles, lTargetFiles);
                for (File soFile : lNewFiles) {
                    // A failed copy is logged and the loop moves on to the next file; the walk
                    // does not stop.
                    try {
                        this.copyFile(new File(targChild, soFile.getName()), soFile);
                    } catch (IOException ex) {
                        Log.printStack(ex);
                    }
                }

                for (File soFile : lChangedFiles) {
                    try {
                        this.copyFile(new File(targChild, soFile.getName()), soFile);
                    } catch (IOException ex) {
                        Log.printStack(ex);
                    }
                }

                // Files present only in the target are deleted, unless paused.
                for (File targetFile : lTargetFiles) {
                    removeFile(targetFile);
                }
            }
        }
    }

    /**
     * Pairs files by name. A source file with a same-named target of equal length for which
     * FileTimes.isUpToDate holds is identical; otherwise it is changed. A name missing from the
     * target is new, and a target name missing from the source is an orphan. Example: a.png of 100
     * bytes on both sides with isUpToDate true is identical, while a 90-byte target copy makes it
     * changed.
     */
    private static void classifyByContent(HashMap<String, File> sourDirs, HashMap<String, File> targDirs, Array<File> identicalToOut, Array<File> newToSourToOut, Array<File> existingButNoSameToOut, Array<File> orphanTargetToOut) {
        for (File soEntity : sourDirs.values()) {
            File targEntity;
            if ((targEntity = targDirs.get(soEntity.getName())) != null) {
                if (soEntity.length() == targEntity.length() && FileTimes.isUpToDate(soEntity, targEntity)) {
                    identicalToOut.add(soEntity);
                } else {
                    existingButNoSameToOut.add(soEntity);
                }
            } else {
                newToSourToOut.add(soEntity);
            }
        }

        for (File targEntity : targDirs.values()) {
            if (!sourDirs.containsKey(targEntity.getName())) {
                orphanTargetToOut.add(targEntity);
            }
        }
    }

    private static boolean isSameContent(File first, File second) {
        return first.length() == second.length() && FileTimes.isUpToDate(first, second);
    }

    /**
     * Same split as classifyByContent, but by name only: a name on both sides is common,
     * source-only is new, and target-only is an orphan.
     */
    private static void classifyByName(HashMap<String, File> sourDirs, HashMap<String, File> targDirs, Array<File> intersectionToOut, Array<File> newToSourToOut, Array<File> orphanTargetToOut) {
        for (File soSubDir : sourDirs.values()) {
            if (targDirs.containsKey(soSubDir.getName())) {
                intersectionToOut.add(soSubDir);
            } else {
                newToSourToOut.add(soSubDir);
            }
        }

        for (File taSubDir : targDirs.values()) {
            if (!sourDirs.containsKey(taSubDir.getName())) {
                orphanTargetToOut.add(taSubDir);
            }
        }
    }

    private void collectEntries(final File absDir, final String relativeDir, final HashMap<String, File> dirsOut, final HashMap<String, File> filesOut, final Array<File> excludedOut) {
        // listFiles returns null when absDir is missing or is not a directory; all outputs then
        // stay empty.
        final File[] children = absDir.listFiles();
        if (children == null) {
            return;
        }
        String childPath;
        for (File child : children) {
            childPath = joinPath(relativeDir, child.getName());
            // Exclusions are checked on the full relative path, and excluded entries are kept
            // apart from the directory and file maps, so no later step sees them.
            if (this.excludedPaths.contains(childPath)) {
                excludedOut.add(child);
            } else if (child.isDirectory()) {
                // Both maps are keyed by the plain entry name, which is what the classify methods
                // match on.
                dirsOut.put(child.getName(), child);
            } else {
                filesOut.put(child.getName(), child);
            }
        }
    }

    private void removeFile(File file) {
        if (this.paused) {
            return;
        }
        FileUtils.deleteWithRetry(file);
    }

    private void createDirectory(File file) {
        if (this.paused) {
            return;
        }
        FileUtils.ensureDirectory(file);
    }

    /**
     * The target comes first; FileUtils.copyFile takes the same destination-first order.
     */
    private void copyFile(File target, File source) throws IOException {
        if (this.paused) {
            return;
        }
        FileUtils.copyFile(target, source);
    }

    private static String joinPath(final String parent, final String child) {
        // Example: joinPath("\", "a") gives "\a", and joinPath("\a", "b") gives "\a\b".
        if (!parent.endsWith(SEPARATOR)) {
            return parent + SEPARATOR + child;
        }
        return parent + child;
    }

}
