/*
 * Makes a target directory tree mirror a source tree. run walks both trees level by level from a
 * shared relative path and collects each side's entries by name. It sorts them into both-sides,
 * source-only and target-only groups, then creates missing directories, copies new or differing
 * files and deletes entries present only in the target. Files count as equal when length and
 * last-modified time match; contents are never read. Exclusions and the dry-run flag, set before
 * run, skip paths entirely or suppress every write while the walk and classification still happen.
 */
package ixledex.tool.io;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;

public class DirectorySync implements Runnable
{
    /**
     * The platform separator is used both for run's relative paths and for normalizing exclusions,
     * so the two are always in the same form.
     */
    private final static String separator;
    static
    {
        separator = File.separator;
    }
    private final static boolean debugEnabled = false;
    /** source dir = left = input.*/
    private final File sourceDir;
    /** target dir = right = destination. (gets overwritten/deleted) */
    private final File targetDir;
    /**
     * When true, the create, copy and delete helpers return before touching the disk.
     */
    private boolean dryRun;
    private final Array<String> exclusions;

    public static void main(String[] arg)
    {
        File file0 = new File("E:\\tmp\\dir2");
        File file1 = new File("E:\\tmp\\dir1");
        DirectorySync sync = new DirectorySync(file0, file1);
        sync.setDryRun();
        sync.addExclusion(".git");
        sync.addExclusion(".gitignore");
        sync.addExclusion("tmp");
        sync.addExclusion("assets-build");
        sync.run();
    }

    /**
     * Argument order is target first, then source.
     */
    public DirectorySync(File targetDir, File sourceDir)
    {
        this.targetDir = targetDir;
        this.sourceDir = sourceDir;
        this.dryRun = false;
        this.exclusions = new Array<String>();
    }

    private void setDryRun()
    {
        this.dryRun = true;
    }

    public final void addExclusion(String exclusion)
    {
        // Converts any mix of slashes to the separator, strips leading and trailing ones, then
        // prefixes exactly one so the entry has the form of run's relative paths. Example: "/tmp/"
        // becomes separator + "tmp", which names only the top-level tmp, not separator + "a" +
        // separator + "tmp".
        exclusion = exclusion.replace("/", separator);
        exclusion = exclusion.replace("\\", separator);

        while (exclusion.startsWith(separator)) exclusion = exclusion.substring(1);
        while (exclusion.endsWith(separator)) exclusion = exclusion.substring(0, exclusion.length()-1);

        exclusion = separator + exclusion;

        exclusions.add(exclusion);
    }

    @Override
    public void run()
    {
        final HashMap<String, File> leftDirs = new HashMap<String, File>();
        final HashMap<String, File> leftFiles = new HashMap<String, File>();
        final Array<File> leftExcluded = new Array<File>();

        final HashMap<String, File> rightDirs = new HashMap<String, File>();
        final HashMap<String, File> rightFiles = new HashMap<String, File>();
        final Array<File> rightExcluded = new Array<File>();

        final Array<File> intersectDirs = new Array<File>();
        final Array<File> leftOnlyDirs = new Array<File>();
        final Array<File> rightOnlyDirs = new Array<File>();
        final Array<File> intersectFilesIdentical = new Array<File>();
        final Array<File> leftOnlyFiles = new Array<File>();
        final Array<File> intersectFilesNotIdentical = new Array<File>();
        final Array<File> rightOnlyFiles = new Array<File>();
        // add appends at the tail and pop takes from the head, so directories are visited
        // breadth-first, starting at the root written as a lone separator.
        final Deque<String> workingStack = new ArrayDeque<String>();
        workingStack.add(separator);
        while (!workingStack.isEmpty())
        {
            final String currentRelDir = workingStack.pop();
            // An excluded directory is skipped as a whole, so nothing under it is copied or
            // deleted.
            if (exclusions.contains(currentRelDir))
                continue;
            final File leftCurrentDir = new File(sourceDir, currentRelDir);
            final File rightCurrentDir = new File(targetDir, currentRelDir);
            // The scratch maps and lists are reused across passes and cleared before each use, so
            // one directory's entries never leak into the next.
            leftDirs.clear();
            leftFiles.clear();
            leftExcluded.clear();
            collectEntries(leftCurrentDir, currentRelDir, leftDirs, leftFiles, leftExcluded);

            rightDirs.clear();
            rightFiles.clear();
            rightExcluded.clear();
            collectEntries(rightCurrentDir, currentRelDir, rightDirs, rightFiles, rightExcluded);

            intersectDirs.clear();
            leftOnlyDirs.clear();
            rightOnlyDirs.clear();
            classifyDirectories(leftDirs, rightDirs, intersectDirs, leftOnlyDirs, rightOnlyDirs);
            // Shared directories are queued for a later pass. Source-only ones are created in the
            // target and queued too, so their files are then copied as source-only. In dry-run the
            // target directory is not created, its listing is null, and everything below is again
            // treated as source-only.
            for (File intersectDir : intersectDirs)
            {
                workingStack.add(joinPath(currentRelDir, intersectDir.getName()));
            }
            for (File leftOnlyDir : leftOnlyDirs)
            {
                workingStack.add(joinPath(currentRelDir, leftOnlyDir.getName()));
                File createMe = new File(rightCurrentDir, leftOnlyDir.getName());
                createDirectory(createMe);
            }
            // Target-only directories are deleted with their whole subtree and are not queued.
            for (File rightOnlyDir : rightOnlyDirs)
            {
                deleteEntry(rightOnlyDir);
            }

            intersectFilesIdentical.clear();
            leftOnlyFiles.clear();
            intersectFilesNotIdentical.clear();
            rightOnlyFiles.clear();
            classifyFiles(leftFiles, rightFiles, intersectFilesIdentical, leftOnlyFiles, intersectFilesNotIdentical, rightOnlyFiles);
            // Copy failures are logged and the loop goes on, so one failing file does not stop the
            // rest of the sync.
            for (File leftOnlyFile : leftOnlyFiles)
            {
                try
                {
                    copyFile(new File(rightCurrentDir, leftOnlyFile.getName()), leftOnlyFile);
                } catch (IOException ex)
                {
                    Log.printStack(ex);
                }
            }
            for (File intersectFileChanged : intersectFilesNotIdentical)
            {
                try
                {
                    copyFile(new File(rightCurrentDir, intersectFileChanged.getName()), intersectFileChanged);
                } catch (IOException ex)
                {
                    Log.printStack(ex);
                }
            }
            // Files found only in the target are deleted; files equal in length and timestamp are
            // left untouched.
            for (File rightOnlyFile : rightOnlyFiles)
            {
                deleteEntry(new File(rightCurrentDir, rightOnlyFile.getName()));
            }
        }
    }

    /**
     * Matches by name only. A left file whose name is also on the right goes to the identical or
     * non-identical list, other left files go to leftOnly, and right names absent on the left go
     * to rightOnly. Intersection lists hold the left File.
     */
    private static void classifyFiles(HashMap<String, File> leftFiles, HashMap<String, File> rightFiles,
            Array<File> leftIdenticalFiles,
            Array<File> leftOnly,
            Array<File> intersectNonIdentical,
            Array<File> rightOnly)
    {
        for (File leftFile : leftFiles.values())
        {
            File rightFile = rightFiles.get(leftFile.getName());
            if (rightFile != null)
            {
                if (filesEqual(leftFile, rightFile))
                {
                    leftIdenticalFiles.add(leftFile);
                }
                else
                {
                    intersectNonIdentical.add(leftFile);
                }
            }
            else
            {
                leftOnly.add(leftFile);
            }
        }
        for (File rightFile : rightFiles.values())
        {
            if (!leftFiles.containsKey(rightFile.getName()))
            {
                rightOnly.add(rightFile);
            }
        }
    }

    private static boolean filesEqual(File leftFile, File rightFile)
    {
        // A size difference decides at once; otherwise the answer comes from comparing the two
        // last-modified times.
        if (leftFile.length() != rightFile.length())
            return false;

        return FileTimestamps.copyTimestampAndVerify(leftFile, rightFile);
    }

    private static void classifyDirectories(HashMap<String, File> leftDirs, HashMap<String, File> rightDirs,
            Array<File> intersectDirs,
            Array<File> leftOnly,
            Array<File> rightOnly)
    {
        for (File dirLeft : leftDirs.values())
        {
            if (rightDirs.containsKey(dirLeft.getName()))
            {
                intersectDirs.add(dirLeft);
            }
            else
            {
                leftOnly.add(dirLeft);
            }
        }
        for (File dir : rightDirs.values())
        {
            if (!leftDirs.containsKey(dir.getName()))
            {
                rightOnly.add(dir);
            }
        }
    }

    private void collectEntries(File currentDir, String currentRelDir, HashMap<String, File> dirs, HashMap<String, File> files, Array<File> excluded)
    {
        // A null listing, as for a missing, unreadable or non-directory path, leaves all three
        // collections empty.
        File[] leftChildren = currentDir.listFiles();
        if (leftChildren == null) return;// not a directory or not readable

        for (File file : leftChildren)
        {
            final String relName = joinPath(currentRelDir, file.getName());
            // Excluded children go only to excluded, never to dirs or files, so they are neither
            // copied nor deleted on either side.
            if (exclusions.contains(relName))
            {
                excluded.add(file);
                continue;
            }
            if (file.isDirectory())
            {
                dirs.put(file.getName(), file);
            }
            else
            {
                files.put(file.getName(), file);
            }
        }
    }

    private void deleteEntry(File intersectDir)
    {
        if (dryRun) return;
        FileUtils.deleteRecursively(intersectDir);
    }

    private void createDirectory(File dir)
    {
        if (dryRun) return;
        FileUtils.createDirectories(dir);
    }

    private void copyFile(File targetFile, File sourceFile) throws IOException
    {
        if (dryRun) return;
        FileUtils.copyFile(targetFile, sourceFile);
    }

    /**
     * Adds a separator only when one is missing: joinPath(separator, "a") gives separator + "a",
     * and joining that with "b" gives separator + "a" + separator + "b".
     */
    private static String joinPath(String currentRelDir, String name)
    {
        if (!currentRelDir.endsWith(separator))
            currentRelDir = currentRelDir + separator;
        return currentRelDir + name;
    }
}
