/*
 * Reads a project's world file and user settings and writes its editor settings, logging errors
 * through the editor's logger instead of throwing them. loadProject accepts only files at
 * compatibility version 17 or above, the version ProjectSaver stamps on save. Settings are written
 * while holding the project's settings object as a lock, the same lock ProjectSaver.saveLocked
 * takes.
 */
package ixledex.editor;

import app.AppContext;
import app.Logger;

final class ProjectLoader
{
  private final AppContext      editor;
  private final BonzaiEditor    workspace;
  private final SettingsSync    changeHistory;

//############################################################################//

  /** Returns false if reading fails or the project is below the current version.<br/> */
  public boolean loadProject(Project project)
  {
    ProjectFiles directory;
    ProjectActions history;
    do
    {
      // No world file yet: start from a reset project.
      if((directory=project.getFiles()).getWorldProjectStream().exists()==false)
      {
        project.reset();
        return(true);
      }
      try
      {
        // On a failed read, the error is logged, the project is reset and false is returned.
        project.worldProjectIO.read(directory.getWorldProjectStream());
      }
      catch(Throwable thrown)
      {
        editor.getLogger().logException
        (
          Logger.LogMessage.Error, thrown
        );
        project.reset();
        return(false);
      }
      // Files from before version 17 are rejected here; version 17 and later are accepted by the
      // next check.
      if(project.getInfo().getCompatVersion() < 17)
      {
        return(false);
      }
      history = this.workspace.getHistory();
      if(project.getInfo().getCompatVersion() >= 17)
      {
        return(true);
      }
    }
    while(history.convertProject(project));
    return(false);
  }

//############################################################################//

  public void loadUserSettings(Project project, LoadCallback callback)
  {
    // Both entry points behave the same. The callback only gates the load: null skips it, and a
    // non-null callback is not used otherwise.
    runLoadCallback(project, callback);
  }

  public void reloadUserSettings
  (Project project, LoadCallback callback)
  {
    runLoadCallback(project, callback);
  }

//############################################################################//

  private void runLoadCallback
  (Project project, LoadCallback loadCallback)
  {
    if(loadCallback == null) return;
    final Logger   logger;
    final ProjectFiles directory;
    logger    = editor.getLogger();
    directory = project.getFiles();
    // Errors are logged and swallowed, so callers get no sign that loading failed.
    try
    {
      logger.log
      (
        Logger.LogMessage.FileOpening,
        EditorText.loadProjectFrom.format
        (
          directory.getDirectory()
        )
      );
      project.getFiles().loadUserSettings(project);
      logger.log
      (
        Logger.LogMessage.FileClose, directory.getName()
      );
    }
    catch(Throwable thrown)
    {
      logger.logException(Logger.LogMessage.Error, thrown);
    }
  }

  public void commitAndClose(Project project)
  {
    final ProjectFiles projectFiles;
    final EditorSettings config;
    projectFiles = project.getFiles();
    config = project.getSettings();
    // Same lock as ProjectSaver.saveLocked, so these settings writes never overlap.
    synchronized(config)
    {
      try
      {
        projectFiles.writeEditorSettings(config);
        // Marked dirty only after the write succeeds; a failed write is only logged.
        changeHistory.markDirty( );
      }
      catch(Throwable thrown)
      {
        editor.getLogger().logException
        (
          Logger.LogMessage.Error, thrown
        );
      }
    }
  }

//############################################################################//

  private ProjectLoader
  (
    AppContext   editor,
    BonzaiEditor editor0,
    SettingsSync   history)
  {
    this.editor = editor;
    this.workspace = editor0;
    this.changeHistory   = history;
  }

//############################################################################//

  static final class LoadCallback
  {
  }

//############################################################################//

}
