/*
 * Rewrites a project's version history by replaying it commit by commit. ConvertJob.convertProject
 * copies the project directory to a backup the user picks, opens that backup as the source
 * project, empties the target directory and calls applyNode for each commit of the source version
 * tree, parents before children. applyNode syncs the source files into the target, runs the
 * subclass's runStep, commits with the original author and date, and carries version tags over.
 * ConvertNode links each source commit to the commit made for it in the target, and a failed
 * replay ends in restoring the backup.
 */
package ixledex.editor;

import app.AppContext;
import app.Commit;
import app.GitVersionManager;
import app.ProgressReporter;

import ixledex.tool.io.DirectorySync;
import ixledex.tool.io.FileUtils;
import ixledex.tool.plugin.ui.Hud;

import com.ixledex.io.log.Log;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

public final class ProjectConverter
{
  private final AppContext      editor;
  private final BonzaiEditor    workspace;

//############################################################################//

  private boolean convertIfNeeded(Project project)
  {
    // Only compatibility version 17 has a conversion; any other value throws
    // IllegalStateException.
    switch(project.getInfo().getCompatVersion())
    {
      case 17: return
      (
        new ConvertJob<Void>(project)
        {
          private ProjectConverter converter;

          {
            converter = ProjectConverter.this;
          }

          @Override
          protected boolean runStep() throws Throwable
          {
            // abortStep always throws, so applyNode's catch reports the error and the node counts
            // as failed.
            return(converter.abortStep());
          }

        }.convertProject()
      );
      default: throw new IllegalStateException();
    }
  }

//############################################################################//

  boolean runConvert(Project project)
  {
    return
    (
      new ConvertJob<Void>(project)
      {
        private ProjectConverter converter;

        {
          converter = ProjectConverter.this;
        }

        @Override
        protected boolean runStep() throws Throwable
        {
          return(converter.abortStep());
        }

      }.convertProject()
    );
  }

  private boolean abort() throws Throwable
  {
    throw new RuntimeException();
  }

  private static boolean abortStep() throws Throwable
  {
    throw new RuntimeException();
  }

//############################################################################//

  private File backupProject(Project project) throws IOException
  {
    final File directory = project.getDirectory();
    final File result;
    // The user is asked to pick a backup location, and waitFor is called on the reporter before
    // the chooser opens.
    final Hud hud = editor.getHud();
    final ProgressReporter<Void> reporter = new ProgressReporter<>();
    hud.showInfoWithCallback
    (
      EditorText.backupDirForConvertQ,
      reporter
    );
    reporter.waitFor();
    // A cancelled choice throws IOException, which convertProject logs before anything in the
    // project directory is deleted.
    if((result = workspace.getHistory().selectProjectFile(true)) == null)
    {
      throw new IOException("No backup location selected");
    }
    // Copies the project directory into the backup directory.
    FileUtils.copyDirectory(result, directory, true);
    return(result);
  }

  private boolean restoreBackup(Project project, File backup)
  {
    final File directory;
    try
    {
      // Empties and recreates the project directory, then copies the backup back into it. Any
      // failure is logged and returned as false, and the callers in this class ignore that result.
      FileUtils.deleteRecursively(directory = project.getDirectory());
      FileUtils.createDirectories(directory);
      FileUtils.copyDirectory(directory, backup, true);
    }
    catch(Throwable thrown)
    {
      Log.printStack(thrown);
      return(false);
    }
    return(true);
  }

  private void reportError(Throwable thrown)
  {
    editor.getHud().showErrorWithContext
    (
      EditorText.projectConvError, thrown
    );
  }

//############################################################################//

  private ProjectConverter(AppContext editor, BonzaiEditor workspace)
  {
    this.editor        = editor;
    this.workspace     = workspace;
  }
//############################################################################//

  abstract class ConvertJob<T> 
  {
    protected abstract boolean runStep() throws Throwable;
    
    private Project          sourceProject;
    private final Project    target;
    private GitVersionManager sourceRepo;
    private GitVersionManager targetRepo;
    /**
     * The outer converter, used for backup, restore and error reporting.
     */
    private ProjectConverter owner;
    
    public T result()
    {
      // Always null in this class.
      return(null);
    }
    
//############################################################################//
    public ConvertJob(Project target) 
    {
      owner            = ProjectConverter.this;
      this.target      = target;
    }

    final boolean convertProject()
    {
      final File directory, backup;
      final int originalCompatVer;
      directory = target.getDirectory();
      // The compat version is read before reset and written back after it, so the target's info
      // still carries it.
      originalCompatVer = target.getInfo().getCompatVersion();
      target.reset();
      target.getInfo().setCompatVersion(originalCompatVer);
      try
      {
        backup = owner.backupProject(target);
      }
      catch(IOException e)
      {
        Log.printStack(e);
        return(false);
      }
      // The backup becomes the source project, and its repository supplies the commits to replay.
      sourceProject  = new Project(owner.workspace, new ProjectFiles(backup));
      sourceProject.openRepository(true);
      sourceRepo     = sourceProject.getVersionManager();
      final Tree<Commit>  tree;
      final Commit        original;
      tree     = sourceRepo.getVersionTree();
      // Kept so the source repository can be put back at its latest version after the replay, on
      // success and on failure alike.
      original = sourceRepo.getLatestVersion();
      // From here on the target directory has been emptied, so the later failure paths call
      // restoreBackup.
      FileUtils.deleteRecursively(directory);
      FileUtils.createDirectories(directory);
      // The source is moved to the commit at the root of the version tree before its config file
      // is copied.
      sourceRepo.resetToVersion(tree.get());
      try
      {
        FileUtils.copyFile
        (
          target.getFiles().getConfigFile(),
          sourceProject.getFiles().getConfigFile()
        );
      }
      catch(IOException ioe)
      {
        Log.printStack(ioe);
        sourceRepo.resetToVersion(original);
        sourceRepo.close();
        owner.restoreBackup(target, backup);
        return(false);
      }
      target.closeRepository();
      // The target repository is reopened on the emptied directory before any commit is replayed.
      target.openRepository(false);
      targetRepo = target.getVersionManager();
      final Array<ConvertNode<T>> nodes;
      nodes = new Array<>();
      // Each visited commit gets a node whose parent is the node returned for its parent commit.
      // The nodes array keeps visit order, and applyNode relies on that order to see parents
      // first.
      Trees.visit(tree, (ConvertNode<T>) null, (node, parent) -> 
      {
        final ConvertNode<T> newNode;
        newNode = new ConvertNode<>(parent, node.get());
        nodes.add(newNode);
        return(newNode);
      });
      boolean result;
      result = true;
      try
      {
        for(ConvertNode<T> node : nodes)
        {
          // applyNode is evaluated before result, so later nodes still run after one returns
          // false. A throw, such as the IllegalStateException for a child whose parent failed,
          // skips all remaining nodes.
          result = applyNode(node, originalCompatVer) & result;
        }
      }
      catch(Throwable thrown)
      {
        Log.printStack(thrown);
        result = false;
      }
      // Cleanup runs whatever the result: the target repository is closed, and the source
      // repository is returned to its latest version and then closed.
      targetRepo.close();
      sourceRepo.resetToVersion(original);
      sourceRepo.close();
      if(result == false)
      {
        owner.restoreBackup(target, backup);
      }
      return(result);
    }

    private boolean applyNode
    (
      ConvertNode<T> node, int originalCompat
    )
    {
      final File directory,  sourceDir;
      directory = target.getDirectory();
      sourceDir = sourceProject.getDirectory();
      final Commit  commit;
      Commit parent;
      T      data, newData;
      commit = node.commit;
      // A root node has no parent commit and no data. A child reads both from its parent's node,
      // which the parent's applyNode fills in at its end.
      parent = (node.parent == null)?null:node.parent.newCommit;
      data   = (node.parent == null)?null:node.parent.value;
      // The parent node exists but never got a commit because its applyNode failed; this throws
      // into convertProject's catch.
      if(node.parent != null && parent == null)
      {
        throw new IllegalStateException();
      }
      // The source moves to the commit being replayed and the target to the replayed parent, so
      // the sync below lays this commit's files over its parent.
      sourceRepo.resetToVersion(commit);
      target.getInfo().setCompatVersion(originalCompat);
      if(parent != null)
      {
        targetRepo.resetToVersion(parent);
      }
      // The target takes the source's project id. After runStep the two must still match, or
      // IllegalStateException is thrown.
      target.getInfo().setProjectId(sourceProject.getInfo().getProjectId());
      final DirectorySync copy;
      copy = new DirectorySync(directory, sourceDir);
      // These entries are left out of the sync, so the target keeps its own .git repository and
      // .gitignore.
      copy.addExclusion(".git");
      copy.addExclusion(".gitignore");
      copy.addExclusion("tmp");
      copy.addExclusion("assets-build");
      copy.run();
      boolean success;
      success = false;
      newData = null;
      try
      {
        // A throwing step is shown to the user through reportError and treated like one returning
        // false; newData stays null either way.
        if((success = runStep()) == true)
        {
          newData = null;
        }
      }
      catch(Throwable thrown)
      {
        owner.reportError(thrown);
      }
      if(success == false) return(false);
      if(!target.getInfo().getProjectId().equals(sourceProject.getInfo().getProjectId()))
      {
        throw new IllegalStateException();
      }
      PersonIdent       committer;
      final Date        date;
      String            message, versionName;
      committer = commit.getIdent();
      date      = commit.getTimestamp().toDate();
      // Replays the commit with the source's author ident and timestamp. A false result with a
      // clean tree means there was nothing to commit, while a dirty tree makes the node fail.
      if(targetRepo.commitChanges(committer, date) == false)
      {
        if(targetRepo.isClean() == false)
        {
          return(false);
        }
        // Nothing was committed: keep the parent commit and its data.
        newData = data;
      }
      else
      {
        // The new commit becomes the one that children build on and that tags point to.
        parent = targetRepo.getLatestVersion();
      }
      // A source commit with a version name gets a tag with the same name, message and tagger on
      // its replayed commit, which is the parent commit when nothing was committed.
      if
      (
        (versionName=sourceRepo.getVersionName(commit))!=null
      )
      {
        message = sourceRepo.getTagMessage (versionName);
        committer = sourceRepo.getTagIdent    (versionName);
        targetRepo.createTag(parent,versionName,message, committer);
      }
      node.newCommit = parent;
      node.value     = newData;
      return(true);
    }

  }
  
  /**
   * parent is the node of the parent commit, null for the root, and commit is the source commit;
   * applyNode fills newCommit and value once it succeeds.
   */
  static final class ConvertNode<T> 
  {
    final ConvertNode<T> parent;
    final Commit         commit;
    Commit               newCommit;
    T                    value;

    ConvertNode(ConvertNode<T> parent, Commit commit) 
    {
      this.parent      = parent;
      this.commit      = commit;
    }
  }

}
