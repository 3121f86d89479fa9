/*
 * Saves a project: saveProject writes the world file and the asset repository, and saveLocked
 * writes editor settings under the settings lock.
 */
package ixledex.editor;

import app.AppContext;
import app.AssetRepository;

import com.ixledex.io.Stream;
import com.ixledex.serialize.ModelLibraryIO;

import java.io.IOException;

public final class ProjectSaver
{
  private final AppContext      editor;
  private final SettingsSync    history;

//############################################################################//

  public void saveProject(Project project) throws IOException
  {
    final ProjectFiles directory;
    final Stream stream;
    final AssetRepository assetRepo;

    // Stamps version 17, the lowest version ProjectLoader.loadProject accepts.
    project.getInfo().setCompatVersion(17);
    directory = project.getFiles();

    stream = directory.getWorldProjectStream();
    // ModelLibraryIO chooses the file format from the stream.
    project.worldProjectIO.writeTo(stream.openOut(),
    ModelLibraryIO.streamToFormat(stream));

    assetRepo = project.getAssets();
    assetRepo.setSource(directory.getName(),
    directory.isJsonFormat(), true);
    assetRepo.save();
  }

  public void saveLocked(Project project) throws IOException
  {
    final ProjectFiles directory;
    final EditorSettings settings;

    directory = project.getFiles();
    settings  = project.getSettings();
    // History capture and the tracker reset happen before the write, so they remain done even if
    // writing throws.
    synchronized(settings)
    {
      history.captureState(project);
      project.getChangeTracker().reset();

      directory.writeEditorSettings(settings);
    }
  }
//############################################################################//

  private ProjectSaver(AppContext editor, SettingsSync history)
  {
    this.editor  = editor;
    this. history = history;
  }

//############################################################################//
}
