/*
 * Carries out the editor's project and asset actions. It opens, saves and closes projects, and
 * creates, imports, renames, exports and removes scenes, models, textures, motions, retarget
 * infos, animation and material graphs, materials, splines and game objects. Many actions that ask
 * the user something run inside a Task submitted to the application's task queue, where HUD
 * confirmations, inputs and file browsers hand back their answers before the work goes on. Loads
 * and exports are queued on the loader with a dependency on the repository's own task. Asset
 * changes go through the active project's AssetRepository, which is reached through the workspace,
 * so most actions need an open project unless they check for null first. After a model changes,
 * scene nodes that reference it are rebound and announced through the workspace manipulators.
 * Removals gather dependents, drop nested nodes, confirm through the remove dialog, and then fire
 * remove events before node trees are destroyed.
 */
package ixledex.editor;

import app.AppContext;
import app.AssetRepository;
import app.AsyncModelProvider;
import app.BaseMotionAsset;
import app.Bound;
import app.CancelPolicy;
import app.DefaultAsset;
import app.EditorSceneRenderer;
import app.LevelTreeUtil;
import app.MaterialAsset2;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.ModelLoadTask;
import app.MotionFromStream;
import app.NamedValue;
import app.AssetChangeListener;
import app.ProgressReporter;
import app.ProjectPanels;
import app.ResourceClassLoader;
import app.RetargetInfo;
import app.RetargetedMotionAsset;
import app.RevisionLabel;
import app.SceneGraph;
import app.SceneNode;
import app.Strings;
import app.Subscribes;
import app.TextureAsset;
import app.TextureImportSettings;
import app.TextureProvider;
import app.TextureSettingsProvider;
import app.ValidCallback;

import ixledex.editor.gl.level.GameObjectBoundable;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.level.component.ComponentFieldUtil;
import ixledex.editor.gl.level.gameobject.NewGameObjectPanel;
import ixledex.editor.gl.versioning.history.SaveGuard;
import ixledex.editor.gl.versioning.user.UserPanel;
import ixledex.editor.ui.dialog.AssetPicker;
import ixledex.editor.ui.dialog.SelectReferenceDialog;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.asset.NewAssetPanel2;
import ixledex.editor.ui.screen.asset.NewMotionRetargetPanel;
import ixledex.editor.ui.screen.asset.spline.SplineEditor;
import ixledex.editor.ui.screen.asset.texture.ImportRequest;
import ixledex.editor.ui.screen.editor.EditorScreen;
import ixledex.tool.plugin.ui.DialogAction;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.loading.dialog.WaitDialog;
import ixledex.tool.plugin.ui.popup.MessageBox;
import ixledex.tool.ui.animeditor.GraphPanel;
import ixledex.tool.ui.grapheditor.NodeGraph;
import ixledex.tool.ui.mateditor.MapListPanel;

import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.io.Stream;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.model.Motion;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.serialize.AnimGraphLibraryIO;
import com.ixledex.serialize.MaterialGraphLibraryIO;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.SplineLibraryIO;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * All references are final and set by the only constructor, which is private. They are the app
 * context, the workspace, a renderer used to dispose the editor on close, the project panels, the
 * scene editor screen, and the asset picker that shows what a removal would take with it.
 */
public final class ProjectActions {
   final AppContext context;
   final BonzaiEditor workspace;
   /**
    * Used only by closeProject. Its disposeEditor call reports through a ProgressReporter, and
    * that result decides whether the active world is cleared.
    */
   private final EditorSceneRenderer projectCloser;
   /**
    * Opens the model and texture import dialogs, which answer through a ProgressReporter. It also
    * inspects and selects assets, and most callers skip inspection while isSelectionActive is
    * true.
    */
   final ProjectPanels assetLoader;
   private final EditorScreen sceneEditor;
   /**
    * pickAsset and pickAssets return false when the user declines, and every caller then stops
    * before changing anything. showAssets only lists assets. pickAssetAsync hands the chosen asset
    * to a consumer.
    */
   private final AssetPicker removeDialog;
   // The names the callback classes (*Callback) use for the workspace, the asset panels and the
   // application. The panels are bound, as they may not exist yet when this is constructed.
   final BonzaiEditor editor;
   /**
    * Only openAsset reads this field, to open a retargeted motion. The other panel work goes
    * through assetLoader, which the constructor sets.
    */
   @Bound ProjectPanels assetBrowser;
   final AppContext mainFrame;
   /**
    * getTextureListener hands this out for the material map list. A selected texture's name is
    * turned into a directory path and looked up among the workspace's shader assets; if one is
    * found, its texture is fetched. refreshShader does nothing.
    */
   private final MapListPanel.MapListCallback textureListener = new MapListPanel.MapListCallback() {
      @Override
      public final void onTextureSelected(Texture texture) {
         String path = AssetRepository.toDirPath(texture.name);
         TextureAsset asset;
         if ((asset = ProjectActions.this.workspace.findShaderAsset(path)) != null) {
            asset.getTexture();
         }

      }

      @Override
      public final void refreshShader() {
      }
   };

   public final MapListPanel.MapListCallback getTextureListener() {
      return this.textureListener;
   }

   /**
    * The title is an asterisk when there are unsaved changes, then the current level's name if a
    * level is open, then the head revision label in brackets when a head exists, and finally the
    * fixed editor name. For example, a dirty project on level "cave" shows "*cave [label]" before
    * the editor name.
    */
   public final void updateTitle() {
      Project project = this.workspace.getActiveWorld();
      LevelModeController level = this.workspace.getLevel();
      boolean saved;
      // A project whose versioning has no head revision counts as saved, so no asterisk appears
      // before the first revision exists.
      if (project != null && project.getVersioning().getHead() != null) {
         saved = project.getChangeTracker().isClean();
      } else {
         saved = true;
      }

      String title;
      if (project != null) {
         title = saved ? "" : "*";
         if (level != null) {
            title = title + level.getLevel().getName();
         }

         // The label comes from the head revision; without one it is left out.
         if (project.getVersioning().getHead() != null) {
            RevisionLabel label = project.getVersioning().getHead().getLabel();
            title = String.format("%s [%s] - Bonzai Engine Editor", title, label);
         } else {
            title = String.format("%s - Bonzai Engine Editor", title);
         }
      } else {
         // Without a project a fixed application title is shown. saved was set to true above
         // whenever project is null.
         StringBuilder builder;
         (builder = new StringBuilder("Bonzai Engine Editor - editor.example - Alex Martin")).append(saved ? "" : " (*)");
         title = builder.toString();
      }

      this.context.getWindow().setTitle(title);
   }

   /** The level changed (ProjectPanels): the title shows the new one. */
   public final void reset() {
      this.updateTitle();
   }

   public final void openProject() {
      // The chooser's answer is read from a ProgressReporter inside a queued task. A cancelled
      // choice shows the abort dialog and the task still returns TRUE.
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         File file;
         if ((file = this.selectProjectFile(false)) == null) {
            this.context.getHud().showDialog(DialogAction.abortDialog);
         } else {
            this.loadProject(file);
         }

         return Boolean.TRUE;
      }));
   }

   /**
    * Does the same as openProject's task body, but runs on the calling thread and returns the
    * project. It returns null when the user cancels or when loadProject fails.
    */
   private Project chooseAndOpenProject() {
      File file;
      if ((file = this.selectProjectFile(false)) == null) {
         this.context.getHud().showDialog(DialogAction.abortDialog);
         return null;
      } else {
         return this.loadProject(file);
      }
   }

   final File selectProjectFile(boolean newProject) {
      // The filter accepts only directories. For a new project, neither the directory nor any of
      // its ancestors may be a project. For an existing project the ancestor check starts at the
      // parent, so a project folder can be picked but one nested inside another project cannot.
      // With a project at /p, opening accepts /p and rejects /p/sub, while creating rejects both.
      ProgressReporter result = new ProgressReporter();
      this.context.getHud().browseFileWithFilter(result, new Predicate() {
         private boolean matchesSelection(File file) {
            if (newProject) {
               if (file.isDirectory() && !this.hasProjectAncestor(file)) {
                  return true;
               }
            } else if (file.isDirectory() && !this.hasProjectAncestor(file.getParentFile())) {
               return true;
            }

            return false;
         }

         // Walks up through getParentFile until it finds a directory whose ProjectFiles layout is
         // valid, or until the null parent above the root ends the search.
         private boolean hasProjectAncestor(File file) {
            if (file == null) {
               return false;
            } else {
               boolean found;
               if (!(found = this.isProjectDir(file))) {
                  found = this.hasProjectAncestor(file.getParentFile());
               }

               return found;
            }
         }

         private boolean isProjectDir(File file) {
            return (new ProjectFiles(file)).isProjectValid();
         }

         @Override
         public final boolean test(Object object) {
            File file = (File)object;
            if (newProject) {
               if (file.isDirectory() && !this.hasProjectAncestor(file)) {
                  return true;
               }
            } else if (file.isDirectory() && !this.hasProjectAncestor(file.getParentFile())) {
               return true;
            }

            return false;
         }
      }, newProject, EditorText.worldEditorLocation);
      // Callers treat a null result as a cancelled choice and show the abort dialog.
      return (File)result.getResult();
   }

   private void openFile(File file) {
      this.openProjectFile(file, (ValidCallback)null);
   }

   public final void openProjectFile(File file, ValidCallback<Project> onOpen) {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         // onOpen receives null when the project failed to open, because loadProject returns null
         // in that case. The callback runs on the task queue thread.
         Project project = this.loadProject(file);
         if (onOpen != null) {
            onOpen.onValid(project);
         }

         return Boolean.TRUE;
      }));
   }

   private Project loadProject(File file) {
      // The project becomes the active world before its open result is checked. A project that
      // failed to open therefore stays active until the queued close task runs.
      Project project = new Project(this.workspace, new ProjectFiles(file));
      this.workspace.setActiveWorld(project);
      Project.OpenResult openResult;
      if ((openResult = project.getOpenResult()) != Project.OpenResult.Opened) {
         // Each known failure shows its own info message. Any other result that is not Opened
         // shows nothing but is still closed below.
         switch(openResult) {
         case RepoNotAvailable:
            this.context.getHud().showInfo(EditorText.repoNotAvailable);
            break;
         case VersionTooOldUpgradeTo126:
            this.context.getHud().showInfo(EditorText.projectOldUpgrade126);
            break;
         case ConvertError:
            this.context.getHud().showInfo(EditorText.convertFailedQ);
            break;
         case UnknownError:
            this.context.getHud().showInfo(EditorText.unknowOpenErrorQ);
            break;
         default:
            break;
         }

         // The close runs without saving and is queued as a separate task rather than run here, so
         // this method returns null at once.
         this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
            this.closeProject(project, false);
            return Boolean.TRUE;
         }));
         return null;
      } else {
         return project;
      }
   }

   public final void saveProject() {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         Project project;
         if ((project = this.workspace.getActiveWorld()) != null) {
            // Cancelling is allowed only while project.execute runs and is turned off right after.
            // The change tracker is reverted only when that run was not cancelled.
            CancelPolicy cancel;
            (cancel = new CancelPolicy()).setAllowed(true);
            AppContext appContext = this.context;
            Runnable runnable = () -> {
               project.execute(cancel);
               cancel.setAllowed(false);
               if (!cancel.isCancelled()) {
                  project.getChangeTracker().revert();
               }

            };
            WaitDialogs.runSave(appContext, cancel, runnable);
         }

         return Boolean.TRUE;
      }));
   }

   /**
    * Runs the same steps as saveProject's task, but directly on the caller's thread. It does
    * nothing when no project is active.
    */
   private void saveProjectNow() {
      Project project;
      if ((project = this.workspace.getActiveWorld()) == null) {
         return;
      }

      CancelPolicy cancel;
      (cancel = new CancelPolicy()).setAllowed(true);
      AppContext appContext = this.context;
      Runnable runnable = () -> {
         project.execute(cancel);
         cancel.setAllowed(false);
         if (!cancel.isCancelled()) {
            project.getChangeTracker().revert();
         }

      };
      WaitDialogs.runSave(appContext, cancel, runnable);
   }

   public final void confirmCloseProject() {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         // The task returns whether the user confirmed. A confirmed dialog with no active project
         // closes nothing, and a refusal leaves the project open and unsaved.
         ProgressReporter result = new ProgressReporter();
         this.context.getHud().showDialogWithCallback(DialogAction.closeWithoutSaveDialog, result);
         boolean confirmed;
         Project project;
         if ((confirmed = result.hasResult()) && (project = this.workspace.getActiveWorld()) != null) {
            this.closeProject(project, true);
         }

         return confirmed;
      }));
   }

   /**
    * Same as confirmCloseProject's task, run on the calling thread. It returns whether the user
    * confirmed.
    */
   private boolean confirmAndCloseProject() {
      ProgressReporter result = new ProgressReporter();
      this.context.getHud().showDialogWithCallback(DialogAction.closeWithoutSaveDialog, result);
      boolean confirmed;
      Project project;
      if ((confirmed = result.hasResult()) && (project = this.workspace.getActiveWorld()) != null) {
         this.closeProject(project, true);
      }

      return confirmed;
   }

   /**
    * When saving, the change tracker is reset after the save, and once closed the next project's
    * view state is restored (commitAndClose). The repository is synced before the project is
    * disposed. The active world is cleared only when the closer reports success.
    */
   private void closeProject(Project project, boolean save) {
      // The whole close runs inside WaitDialogs.runExit. A project opened by loadProject that
      // failed is closed here with save false, so it is neither saved nor passed to
      // commitAndClose.
      WaitDialogs.runExit(this.context, () -> {
         if (save) {
            project.save();
            project.getChangeTracker().reset();
         }

         project.getVersioning().sync();
         project.dispose();
         ProgressReporter result = new ProgressReporter();
         this.projectCloser.disposeEditor(project, result);
         if (result.hasResult()) {
            this.workspace.setActiveWorld((Project)null);
         }

         if (save) {
            this.workspace.getPopups().commitAndClose(project);
         }
      });
   }

   public final void promptSaveAndClose() {
      Project project;
      // saved is computed at call time, before the task is queued. It picks the quit dialog for a
      // clean project and the quit-without-save dialog otherwise, including when no project is
      // open.
      boolean saved = (project = this.workspace.getActiveWorld()) != null && project.getChangeTracker().isClean();
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         ProgressReporter result = new ProgressReporter();
         this.context.getHud().showDialogWithCallback(saved ? DialogAction.quitDialog : DialogAction.quitWithoutSaveDialog, result);
         // On confirmation the project, if any, is saved and closed, and then the task queue is
         // shut down. The task returns null whether or not the user confirmed.
         if (result.hasResult()) {
            if (project != null) {
               this.closeProject(project, true);
            }

            this.context.getTaskQueue().shutdown();
         }

         return null;
      }));
   }

   public final void showUserInfo() {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         this.showUserPanel(false);
         return Boolean.TRUE;
      }));
   }

   public final void showUserPanel(boolean wait) {
      Project project = this.workspace.getActiveWorld();
      ProgressReporter result = new ProgressReporter();
      UserProfile profile;
      // An incomplete profile is filled with a placeholder name and email, so the panel opens with
      // values in every field.
      if (!(profile = this.workspace.getWorldSettings()).isComplete()) {
         profile.setName("user");
         profile.setEmail("user@unknown.com");
      }

      UserPanel panel;
      (panel = WidgetLoader.loadWidget(this.workspace, UserPanel.class, false)).init(this.workspace);
      // Yes commits all tracked changes of the project read at call time and completes result. Any
      // other choice cancels result. The handler always returns true.
      MessageBox.show(this.context, panel, MessageBox.Buttons.OkDontshowagain, (box, choice) -> {
         // The box's panel stops listening: a later project would ask again through it.
         this.workspace.getManipulators().removeProjectListener(panel);
         this.workspace.getManipulators().removeSettingsListener(panel);
         if (choice == MessageBox.Choice.Yes) {
            project.getChangeTracker().commitAll();
            result.onValid((Object)null);
         } else {
            result.onCancel();
         }

         return true;
      }, null);
      // With wait set, the method reads result.getResult() before returning, and the value itself
      // is discarded. Without wait it returns as soon as the box is shown.
      if (wait) {
         result.getResult();
      }

   }

   public final void undo() {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         // Assumes an active project. The versioning step runs on the task queue, as it does in
         // redo.
         this.workspace.getActiveWorld().getVersioning().undo();
         return Boolean.TRUE;
      }));
   }

   public final void redo() {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         this.workspace.getActiveWorld().getVersioning().redo();
         return Boolean.TRUE;
      }));
   }

   public final void renameScene(SceneGraph scene, String name) {
      // Renaming to the current name is rejected with IllegalArgumentException rather than treated
      // as a no-op.
      if (name.equals(scene.getName())) {
         throw new IllegalArgumentException();
      } else {
         // The selection is cleared before the repository renames the scene, and the workspace
         // history then commits the change.
         this.workspace.clearSelection();
         this.workspace.getActiveWorld().getAssetRepository().renameScene(scene, name);
         this.workspace.getHistory().commit();
      }
   }

   public final void createScene() {
      Project project;
      if ((project = this.workspace.getActiveWorld()) == null) {
         return;
      }

      AssetRepository repository = project.getAssetRepository();
      // The new scene gets a fixed default name. It is added to the repository, made the current
      // level, and committed as one history step through commit().
      this.workspace.clearSelection();
      SceneGraph scene = new SceneGraph("default_name");
      repository.addScene(scene);
      this.workspace.setLevel(scene);
      this.commit();
   }

   /**
    * Can still return null when no project is active, because createScene then returns without
    * creating a level.
    */
   final LevelModeController getOrCreateLevel() {
      if (this.workspace.getLevel() == null) {
         this.createScene();
      }

      return this.workspace.getLevel();
   }

   public final void removeScene(SceneGraph scene) {
      Project project;
      if ((project = this.workspace.getActiveWorld()) == null) {
         return;
      }

      // isSceneMissing compares by identity against the workspace's scene entries. A scene not
      // listed there is refused with the invalid-operation dialog before anything is asked.
      if (this.isSceneMissing(scene)) {
         this.context.getHud().showDialog(DialogAction.invalidOperationDialog);
      } else {
         this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
            if (!this.context.getHud().confirm(Strings.removeConfirmX.format(new Object[]{scene.getName()}))) {
               this.context.getHud().showDialog(DialogAction.abortDialog);
               return Boolean.FALSE;
            } else {
               this.workspace.clearSelection();
               AssetRepository repository = project.getAssetRepository();
               LevelModeController level;
               // Whether the scene is the current level is read before removal. If it is, the
               // level is set to null afterwards, so no level keeps pointing at the removed scene.
               boolean current = (level = this.workspace.getLevel()) != null && level.getLevel() == scene;
               repository.removeScene(scene);
               if (current) {
                  this.workspace.setLevel((SceneGraph)null);
               }

               return Boolean.TRUE;
            }
         }));
      }
   }

   public final void removeCurrentPlatform() {
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      repository.removePlatform(repository.getPlatform());
   }

   public final void removeAllPlatforms() {
      AssetRepository repository;
      String[] platforms;
      // The platform names are read into an array once, and the loop walks that array while each
      // platform is removed.
      int count = (platforms = (repository = this.workspace.getActiveWorld().getAssetRepository()).getPlatforms()).length;

      for(int index = 0; index < count; ++index) {
         String platform = platforms[index];
         repository.removePlatform(platform);
      }

   }

   public final void cleanBuildDir() {
      this.workspace.getActiveWorld().getAssetRepository().cleanBuildDir();
   }

   public final void cleanTasks() {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         this.workspace.getActiveWorld().getAssetRepository().cleanTasks();
         return Boolean.TRUE;
      }));
   }

   /**
    * An import from a path checks whether an asset already sits at the chosen target. Reopening an
    * existing model through openModel skips that check.
    */
   public final void loadModelFromPath(String path) {
      this.importModel((ModelAsset2)null, path, true);
   }

   public final void openModel(ModelAsset2 model) {
      this.importModel(model, (String)null, false);
   }

   private void importModel(ModelAsset2 model, String path, boolean checkExisting) {
      // An existing model's reader settings seed the import dialog, while a new import starts from
      // null.
      ModelReaderSettings settings = model == null ? null : model.getSettings();
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         ProgressReporter result = new ProgressReporter();
         this.assetLoader.openModelImport(settings, result);
         // A cancelled import dialog shows the abort dialog and stops. Otherwise the chosen
         // settings build a load task, and a null from prepareModelTask means the user backed out
         // at a later prompt.
         if (!result.hasResult()) {
            this.context.getHud().showDialog(DialogAction.abortDialog);
            return Boolean.FALSE;
         } else {
            Task<Boolean> loadTask = this.prepareModelTask((ModelReaderSettings)result.getResult(), model, path, checkExisting);
            if (loadTask != null) {
               this.context.getLoader().queue(loadTask);
            }

            return Boolean.TRUE;
         }
      }));
   }

   private Task<Boolean> prepareModelTask(ModelReaderSettings settings, ModelAsset2 model, String path, boolean checkExisting) {
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      // A reload with no explicit path suggests the model's own file path as the asset directory.
      if (path == null && model != null) {
         path = model.getFilePath();
      }

      String assetPath;
      // resolveAssetPath asks the user for the directory, and null means the input was cancelled.
      if ((assetPath = this.resolveAssetPath(path, settings.stream)) == null) {
         return null;
      }

      if (checkExisting) {
         // The existing-asset check joins the chosen directory with the source stream's file name
         // and normalises the result with toDirPath.
         String fullPath = AssetRepository.toDirPath((new Stream(assetPath, settings.stream.getName())).getPath());
         ModelAsset2 existing;
         if ((existing = repository.findModelAsset(fullPath)) != null) {
            if (!this.context.getHud().confirm(EditorText.existModelWarnQ.format(new Object[]{fullPath}))) {
               return null;
            }

            // An existing asset is replaced only after the user confirms and removeModel succeeds,
            // and removeModel asks its own staged questions. A refusal at either step ends the
            // import with no model created.
            if (!this.removeModel(existing, true)) {
               return null;
            }
         }
      }

      this.workspace.clearSelection();
      // The repository gets two callbacks for this load. One chooses which referenced textures to
      // keep, and the other locates a source file that cannot be found.
      repository.setImportListeners(this::selectReferenceTextures, this::pickImportFile);
      ModelLoadTask work;
      if (model != null) {
         ModelAsset2 loaded;
         // A reload can return a different asset object. When it does, scene nodes pointing at the
         // old one are rebound to the new one straight away.
         if ((loaded = (work = repository.reloadModel(model, settings, assetPath)).getLoadedAsset()) != model) {
            this.refreshModelObjects(loaded, model);
         }
      } else {
         work = repository.createModel(settings, assetPath);
      }

      Task task;
      (task = new Task(loader -> this.onModelLoaded(work, loader))).addDependency(work.getTask());
      return task;
   }

   private String resolveAssetPath(String path, Stream stream) {
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      // With no suggested path, the first known directory for the file's name is offered, falling
      // back to "/" when there is none.
      if (path == null) {
         path = "/";
         Array paths;
         if (!(paths = repository.getPathsFor(stream.getName())).isEmpty()) {
            path = (String)paths.get(0);
         }
      }

      String input;
      // A cancelled input shows the abort dialog and returns null. Otherwise the answer is
      // normalised with toDirectoryPath.
      if ((input = this.context.getHud().askInput(EditorText.pathInAssetForS.format(new Object[]{stream.getPath()}), path)) == null) {
         this.context.getHud().showDialog(DialogAction.abortDialog);
         return null;
      } else {
         return AssetRepository.toDirectoryPath(input);
      }
   }

   final Stream pickImportFile(String fileName, String location) {
      int slash;
      // Only the part after the last forward slash is kept, so "tex/wood.png" becomes "wood.png".
      // "/wood.png" stays whole, because the index must be greater than 0.
      if ((slash = fileName.lastIndexOf("/")) > 0) {
         fileName = fileName.substring(slash + 1);
      }

      // Returns null when the user declines to search or cancels the browser. Otherwise it returns
      // a Stream over the picked file's absolute path.
      if (!this.context.getHud().confirm(EditorText.importFileMissing.format(fileName, location))) {
         return null;
      } else {
         ProgressReporter result = new ProgressReporter();
         this.context.getHud().browseFileWithTitle((ValidCallback)result, (Object)EditorText.importFileMissingTitle.format(fileName, location), fileName);
         if (!result.hasResult()) {
            return null;
         } else {
            return new Stream(((File)result.getResult()).getAbsolutePath());
         }
      }
   }

   /**
    * Used as the repository's texture-reference listener during model loads. It shows the
    * selection dialog over the given set and returns the set the dialog reports.
    */
   final Set<String> selectReferenceTextures(Set<String> references) {
      ProgressReporter result = new ProgressReporter();
      SelectReferenceDialog dialog;
      (dialog = WidgetLoader.loadWidget(this.workspace, SelectReferenceDialog.class, true)).init(EditorText.repoSelectTexRefs, references, result);
      this.context.getHud().showContent(dialog);
      return (Set)result.getResult();
   }

   public final void renameModel(ModelAsset2 model, String name, ValidCallback<ModelAsset2> onRenamed) {
      this.workspace.clearSelection();
      ModelAsset2 renamed;
      // The repository can return a new asset for the renamed model. Nodes referencing the old one
      // are then rebound before onRenamed receives the result.
      if ((renamed = this.workspace.getActiveWorld().getAssetRepository().renameModelAsset(model, name)) != model) {
         this.refreshModelObjects(renamed, model);
      }

      onRenamed.onValid(renamed);
   }

   /** Renames a material and the models' references to it (the material panel's name field). */
   public final void renameMaterial(MaterialPlatformAsset material, String name) {
      // beginEdit opens the workspace edit before the repository rename. The second argument is
      // the material's current getName4 value.
      this.workspace.beginEdit();
      this.workspace.getActiveWorld().getAssetRepository().renameAsset(name, material.getName4());
   }

   public final void selectModelByName(String name) {
      this.selectModel(this.workspace.getActiveWorld().getAssetRepository().findModelAsset(name));
   }

   /**
    * Inspects the model with the flag set and then selects it in the panels.
    */
   public final void selectModel(ModelAsset2 model) {
      this.assetLoader.inspectModel(model, true);
      this.assetLoader.selectModel(model);
   }

   public final void exportModel(ModelAsset2 model) {
      this.context.getHud().browseFile(file -> {
         AssetRepository repository;
         // The export targets the repository's current platform. The success notice is a loader
         // task that depends on the export's task, so it appears only after that task.
         DefaultAsset export = (repository = this.workspace.getActiveWorld().getAssetRepository()).exportModel(file, model, repository.getPlatform());
         Task task;
         (task = new Task(loader -> {
            this.context.getNotifier().notify(EditorText.exportSuccessfull);
            return Boolean.TRUE;
         })).addDependency(export.getTask());
         this.context.getLoader().queue(task);
      }, null);
   }

   /**
    * Opens the model's source file, found under the repository's model directory, with the
    * context's file opener through a queued task.
    */
   public final void exportModelDefault(ModelAsset2 model) {
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      this.importFileToAssets(new File(repository.getModelDir(), model.getFilePath()));
   }

   public final void selectMotionsOf(ModelAsset2 model) {
      Array motions;
      // A model without motions leaves the panel selection unchanged.
      if ((motions = model.getMotions(false)).isEmpty()) {
         return;
      }

      this.assetLoader.selectPaths(motions);
   }

   public final void resetModel(ModelAsset2 model) {
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      // invalidateAll runs before the model is loaded for the current platform.
      // refreshModelObjects with the same model on both sides then reapplies components on every
      // referencing node.
      model.invalidateAll();
      model.load(repository.getPlatform());
      this.refreshModelObjects(model, model);
      // The inspector is updated only when the panels have no active selection, so an ongoing
      // selection is not replaced.
      if (!this.assetLoader.isSelectionActive()) {
         this.assetLoader.inspectModel(model, false);
      }

   }

   public final void deleteModel(ModelAsset2 model) {
      // The inspector is cleared at once, and removal with its confirmations runs later on the
      // task queue.
      this.assetLoader.inspectModel((ModelAsset2)null, false);
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> this.removeModel(model, true)));
   }

   private boolean canRemoveModel(ModelAsset2 model) {
      // Asks in stages and stops at the first refusal: the model itself (skipped when it is
      // already loaded), its motions, its textures, the game objects built from it, and finally
      // the placed nodes scene by scene. Nothing is removed here.
      if (!model.isLoaded() && !this.removeDialog.pickAsset(EditorText.removeModel, model)) {
         this.context.getHud().showDialog(DialogAction.abortDialog);
         return false;
      } else if (!this.removeDialog.pickAssets(EditorText.removeMotion, model.getMotions(true))) {
         this.context.getHud().showDialog(DialogAction.abortDialog);
         return false;
      } else if (!this.removeDialog.pickAssets(EditorText.removeMotion, model.getTextures(true))) {
         this.context.getHud().showDialog(DialogAction.abortDialog);
         return false;
      } else {
         // Game objects that reference the model are widened to their related objects. Nested
         // entries are then dropped in place, so each subtree is listed once.
         HashSet gameObjects = new HashSet<>();
         for (SceneNode node : this.findGameObjectsOf(model)) {
            gameObjects.addAll(this.collectRelatedGameObjects(node));
         }

         this.removeNestedGameObjects(gameObjects);
         if (!this.removeDialog.pickAssets(EditorText.removeGameObject, gameObjects)) {
            this.context.getHud().showDialog(DialogAction.abortDialog);
            return false;
         } else {
            for (Map.Entry<SceneGraph, HashSet<SceneNode>> entry : this.findSceneObjectsOf(model).entrySet()) {
               SceneGraph scene = entry.getKey();
               Array nodes;
               (nodes = new Array()).addAll((Collection)entry.getValue());
               // collectForRemoval with confirm set shows the remove dialog for that scene's nodes
               // and dependents. null means the user declined.
               if (this.collectForRemoval(scene, nodes, true) == null) {
                  this.context.getHud().showDialog(DialogAction.abortDialog);
                  return false;
               }
            }

            return true;
         }
      }
   }

   /**
    * With confirm false, as used by removeDirectory, the nodes and the asset are removed without
    * any dialog.
    */
   private boolean removeModel(ModelAsset2 model, boolean confirm) {
      if (confirm && !this.canRemoveModel(model)) {
         return false;
      } else {
         this.removeModelObjects(model);
         this.workspace.getActiveWorld().getAssetRepository().removeModel(model);
         return true;
      }
   }

   private Model getModel(ModelAsset2 model) {
      return model.getModel();
   }

   /**
    * Answers AsyncModelProvider events. The panels let the user choose a model, and the caller's
    * callback gets that model's async model or a cancel.
    */
   @Subscribes(
      eventType = AsyncModelProvider.class
   )
   public final void requestAsyncModel(ValidCallback<AsyncModel> callback) {
      this.assetLoader.chooseModel(new ValidCallback() {
         private void deliver(ModelAsset2 model) {
            callback.onValid(model.getAsyncModel());
         }

         @Override
         public final void onCancel() {
            callback.onCancel();
         }

         @Override
         public final void onValid(Object object) {
            ModelAsset2 model = (ModelAsset2)object;
            callback.onValid(model.getAsyncModel());
         }
      });
   }

   public final void loadMotionsWithModel(ModelAsset2 model, Model skinModel, ValidCallback<Void> onLoaded) {
      // For each motion from getSplinesOf(model), a task loads it synchronously against skinModel
      // and then calls onLoaded, so onLoaded runs once per motion. The task is registered as a
      // dependency of the motion before it is queued.
      for (BaseMotionAsset motion : this.workspace.getSplinesOf(model)) {
         Task task = new Task(loader -> {
            motion.getAsyncMotion().getSync().load(skinModel);
            onLoaded.onValid(null);
            return Boolean.TRUE;
         });
         motion.addDependency(task);
         this.context.getTaskQueue().submit(task);
      }

   }

   public final void importTextureFromPath(String path) {
      this.importTexture((TextureAsset)null, path);
   }

   public final void reimportTexture(TextureAsset texture) {
      Stream[] streams;
      // Only textures with exactly one source stream go through the import dialog. The others are
      // opened from their first source and reloaded once the user reports an update.
      if ((streams = texture.getSourceStreams()).length != 1) {
         // Cube textures are edited on disk and then reloaded from there
         this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
            if (!this.context.getHud().confirm(EditorText.textureReimportCubeFromFs)) {
               this.context.getHud().showDialog(DialogAction.abortDialog);
               return Boolean.FALSE;
            } else {
               // The first stream's location is opened in the file opener. The texture is reloaded
               // only if the user then confirms that the file was updated.
               File file = new File(streams[0].getLocation());
               this.context.getFileOpener().openFile(file);
               if (this.context.getHud().confirm(EditorText.textureReimportCubeUpdated)) {
                  this.updateTextureFile(texture);
               }

               return Boolean.TRUE;
            }
         }));
      } else {
         this.importTexture(texture, (String)null);
      }
   }

   private void importTexture(TextureAsset texture, String path) {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         String targetPath = path;
         Stream stream = null;
         if (texture != null) {
            Stream[] streams;
            // A reimport needs exactly one source stream, which seeds the import dialog, while a
            // new import passes null.
            if ((streams = texture.getSourceStreams()).length != 1) {
               this.context.getHud().showDialog(DialogAction.invalidOperationDialog);
               return Boolean.FALSE;
            }

            stream = streams[0];
         }

         ProgressReporter result = new ProgressReporter();
         this.assetLoader.openTextureImport(result, stream);
         if (!result.hasResult()) {
            this.context.getHud().showDialog(DialogAction.abortDialog);
            return Boolean.FALSE;
         } else {
            // A reimport with no explicit path reuses the texture's file path. The existing-asset
            // check runs only for new imports, where texture is null.
            if (targetPath == null && texture != null) {
               targetPath = texture.getFilePath();
            }

            this.prepareTexture(texture, (ImportRequest)result.getResult(), targetPath, texture == null);
            return Boolean.TRUE;
         }
      }));
   }

   private void prepareTexture(TextureAsset texture, ImportRequest request, String path, boolean checkExisting) {
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      String assetPath;
      // A texture that still has users keeps its current path without asking. Otherwise the user
      // picks the directory, and cancelling ends the import.
      if (texture != null && !texture.getUsers().isEmpty()) {
         assetPath = texture.getFilePath();
      } else {
         assetPath = this.resolveAssetPath(path, request.stream);
         if (assetPath == null) {
            return;
         }
      }

      if (checkExisting) {
         String fullPath = AssetRepository.toDirPath((new Stream(assetPath, request.stream.getName())).getPath());
         TextureAsset existing;
         // An existing texture at the target is removed only after confirmation, and only if
         // removeTextureSafely finds it unused and the user accepts.
         if ((existing = repository.findTextureAsset(fullPath)) != null) {
            if (!this.context.getHud().confirm(EditorText.existTextureWarnQ.format(new Object[]{fullPath}))) {
               return;
            }

            if (!this.removeTextureSafely(existing)) {
               return;
            }
         }
      }

      this.workspace.clearSelection();
      TextureAsset loaded;
      if (texture != null) {
         loaded = repository.reloadTexture(texture, assetPath, request.stream);
      } else {
         loaded = repository.createTexture(assetPath, request.stream, request.normalMap);
      }

      // The inspector shows the loaded texture at index 1 unless a selection is active. It is then
      // always selected.
      if (!this.assetLoader.isSelectionActive()) {
         this.assetLoader.inspectTexture(loaded, 1, false);
      }

      this.assetLoader.selectTexture(loaded);
   }

   public final void updateTextureFile(TextureAsset texture) {
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      // invalidateAll runs before the texture reloads for the current platform, which matches
      // resetModel's order for models.
      texture.invalidateAll();
      texture.reloadTexture(repository.getPlatform());
      if (!this.assetLoader.isSelectionActive()) {
         this.assetLoader.inspectTexture(texture, 1, false);
      }

   }

   public final void displayTexture(TextureAsset texture, boolean secondary) {
      // secondary passes 1 instead of 0 as inspectTexture's index, and the flag true is passed in
      // both cases.
      this.assetLoader.inspectTexture(texture, secondary ? 1 : 0, true);
      this.assetLoader.selectTexture(texture);
   }

   public final void exportTexture(TextureAsset texture) {
      this.context.getHud().browseFile(file -> {
         AssetRepository repository;
         // The export targets the current platform, and the notice waits on the export task
         // through a loader dependency.
         DefaultAsset export = (repository = this.workspace.getActiveWorld().getAssetRepository()).exportTexture(file, texture, repository.getPlatform());
         Task task;
         (task = new Task(loader -> {
            this.context.getNotifier().notify(EditorText.exportSuccessfull);
            return Boolean.TRUE;
         })).addDependency(export.getTask());
         this.context.getLoader().queue(task);
      }, null);
   }

   public final void removeTexture(TextureAsset texture) {
      // The inspector is cleared at once, and the guarded removal runs on the task queue.
      this.assetLoader.inspectTexture((TextureAsset)null, false);
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> this.removeTextureSafely(texture)));
   }

   private boolean canRemoveTexture(TextureAsset texture) {
      HashSet users;
      // A texture still used by other assets is not removed. Its users are listed and false is
      // returned without the abort dialog.
      if (!(users = texture.getUsers()).isEmpty()) {
         this.removeDialog.showAssets(EditorText.removeTextureUsedBy.format(new Object[]{texture.getName()}), users);
         return false;
      } else if (!this.removeDialog.pickAsset(EditorText.removeTexture, texture)) {
         this.context.getHud().showDialog(DialogAction.abortDialog);
         return false;
      } else {
         return true;
      }
   }

   private boolean removeTextureSafely(TextureAsset texture) {
      if (!this.canRemoveTexture(texture)) {
         return false;
      } else {
         this.workspace.clearSelection();
         this.workspace.getActiveWorld().getAssetRepository().removeTexture(texture);
         return true;
      }
   }

   public final void removeAllTextures() {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         // After one confirmation, each texture still goes through removeTextureSafely. Used
         // textures are listed and kept, and each unused one asks its own confirmation.
         if (!this.context.getHud().confirm(EditorText.longOperationQ)) {
            return Boolean.FALSE;
         } else {
            for (TextureAsset texture : this.workspace.getActiveWorld().getAssetRepository().getTextureAssets()) {
               this.removeTextureSafely(texture);
            }

            return Boolean.TRUE;
         }
      }));
   }

   public final void exportTextureDefault(TextureAsset texture) {
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      this.importFileToAssets(new File(repository.getTextureDir(), texture.getFilePath()));
   }

   public final void syncMipmapFlags(TextureAsset texture) {
      TextureSettingsProvider settings;
      // Each import-settings entry gets transparencyEnabled = mipmap && receiveLight, and only the
      // keys whose flag changed go to update. With mipmap on, entry a (receiveLight true, flag
      // false) becomes true and is listed, while entry b (receiveLight false, flag false) is
      // unchanged.
      boolean mipmap = (settings = texture.getSettings()).textureParam.isMipmap();
      Array changed = new Array();

      for (Map.Entry entry : settings.settings.entrySet()) {
         String key = (String)entry.getKey();
         TextureImportSettings value = (TextureImportSettings)entry.getValue();
         boolean enabled = mipmap && value.receiveLight;
         boolean modified = value.transparencyEnabled != enabled;
         value.transparencyEnabled = enabled;
         if (modified) {
            changed.add(key);
         }
      }

      texture.update(true, changed);
   }

   public final void applyTextureParams(Array<TextureAsset> textures, TextureParam param) {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         this.workspace.clearSelection();
         Array changed = new Array();

         for (TextureAsset texture : textures) {
            TextureSettingsProvider settings = texture.getSettings();
            // A texture is touched only when mipmap, min filter, mag filter, anisotropic degree or
            // LOD bias differs. All five are then copied and the transparency flags resynced.
            if (!(settings.textureParam.isMipmap() == param.isMipmap() && settings.textureParam.getMinFilter() == param.getMinFilter() && settings.textureParam.getMagFilter() == param.getMagFilter() && settings.textureParam.getAnisotropicDegree() == param.getAnisotropicDegree() && settings.textureParam.getLodBias() == param.getLodBias())) {
               settings.textureParam.setMipmap(param.isMipmap());
               settings.textureParam.setMinFilter(param.getMinFilter());
               settings.textureParam.setMagFilter(param.getMagFilter());
               settings.textureParam.setAnisotropicDegree(param.getAnisotropicDegree());
               settings.textureParam.setLodBias(param.getLodBias());
               this.syncMipmapFlags(texture);
               // Only textures that already hold a texture id are queued for the parameter upload
               // below.
               if (texture.getTexture().get() != null) {
                  changed.add(texture);
               }
            }
         }

         // The upload runs in runInGl with the GL api. Each id is read again there and skipped if
         // it has gone null in the meantime.
         this.context.runInGl(api -> {
            Iterator iterator = changed.iterator();

            while(iterator.hasNext()) {
               TextureAsset texture = (TextureAsset)iterator.next();
               TextureID id;
               if ((id = texture.getTexture().get()) != null) {
                  this.workspace.getEditorAssets().textures.getTextureLoader().loadTextureParams(api, id, texture.getSettings().textureParam);
               }
            }

         });
         return Boolean.TRUE;
      }));
   }

   /**
    * Answers TextureProvider events by letting the user choose a texture in the panels.
    * ApplyTextureCallback receives the choice together with the caller's callback.
    */
   @Subscribes(
      eventType = TextureProvider.class
   )
   public final void selectTexture(final ValidCallback<Texture> callback) {
      this.assetLoader.chooseTexture(new ApplyTextureCallback(this, callback));
   }

   public final void showMotionRetarget(ModelAsset2 model) {
      // A null model opens the panel without a draft, and otherwise a draft preset with the model
      // is passed. CreateRetargetedMotionCallback handles the confirmed draft.
      NewMotionRetargetPanel.RetargetDraft draft = null;
      if (model != null) {
         draft = new NewMotionRetargetPanel.RetargetDraft();
         draft.model = model;
      }

      this.showRetargetPanel(draft, new CreateRetargetedMotionCallback(this));
   }

   public final void editMotionRetarget(RetargetedMotionAsset motion) {
      this.showRetargetPanel(new NewMotionRetargetPanel.RetargetDraft(motion), new UpdateRetargetSettingsCallback(this, motion));
   }

   private void showRetargetPanel(NewMotionRetargetPanel.RetargetDraft draft, ValidCallback<NewMotionRetargetPanel.RetargetDraft> delegate) {
      // Forwards the panel's valid and cancel answers to the typed delegate, casting the raw
      // result to a RetargetDraft.
      NewMotionRetargetPanel.show(this.workspace, draft, true, new ValidCallback() {
         private void deliver(NewMotionRetargetPanel.RetargetDraft result) {
            delegate.onValid(result);
         }

         @Override
         public final void onCancel() {
            delegate.onCancel();
         }

         @Override
         public final void onValid(Object object) {
            NewMotionRetargetPanel.RetargetDraft result = (NewMotionRetargetPanel.RetargetDraft)object;
            delegate.onValid(result);
         }
      });
   }

   public final void openAsset(BaseMotionAsset motion) {
      // Retargeted motions open in the bound asset browser. A motion that is not derived is
      // refused. A derived MotionFromStream reopens its parent model's import, and any other
      // derived motion does nothing.
      if (motion instanceof RetargetedMotionAsset) {
         this.assetBrowser.openRetarget((RetargetedMotionAsset)motion);
      } else if (!motion.isDerived()) {
         this.context.getHud().showDialog(DialogAction.invalidOperationDialog);
      } else {
         if (motion instanceof MotionFromStream) {
            this.importModel(((MotionFromStream)motion).getParentModel(), (String)null, false);
         }

      }
   }

   public final void updateAsset(BaseMotionAsset motion) {
      // A stream motion is refreshed by resetting its parent model. A retargeted one loads
      // everything and is invalidated for the current platform. Other kinds are refused before the
      // inspector update.
      if (motion instanceof MotionFromStream) {
         this.resetModel(((MotionFromStream)motion).getParentModel());
      } else if (motion instanceof RetargetedMotionAsset) {
         AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
         RetargetedMotionAsset retargeted;
         (retargeted = (RetargetedMotionAsset)motion).loadAll();
         retargeted.invalidate(repository.getPlatform());
      } else {
         this.context.getHud().showDialog(DialogAction.invalidOperationDialog);
         return;
      }

      if (!this.assetLoader.isSelectionActive()) {
         this.assetLoader.inspectMotion(motion, false);
      }

   }

   public final void deleteAsset(BaseMotionAsset motion) {
      this.assetLoader.inspectMotion((BaseMotionAsset)null, false);
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         // A stream motion is removed together with its whole parent model, after that model's
         // staged confirmations.
         if (motion instanceof MotionFromStream) {
            return this.removeMotionAsset((MotionFromStream)motion);
         } else if (motion instanceof RetargetedMotionAsset) {
            return this.deleteRetargetedMotion((RetargetedMotionAsset)motion);
         } else {
            this.context.getHud().showDialog(DialogAction.invalidOperationDialog);
            return Boolean.FALSE;
         }
      }));
   }

   private boolean removeMotionAsset(MotionFromStream motion) {
      return this.removeModel(motion.getParentModel(), true);
   }

   private boolean deleteRetargetedMotion(RetargetedMotionAsset motion) {
      // After confirmation the selection is cleared and the repository drops the motion. A refusal
      // shows the abort dialog.
      if (!this.removeDialog.pickAsset(EditorText.removeMotion, motion)) {
         this.context.getHud().showDialog(DialogAction.abortDialog);
         return false;
      } else {
         Project project = this.workspace.getActiveWorld();
         this.workspace.clearSelection();
         project.getAssetRepository().removeMotion(motion);
         return true;
      }
   }

   public final void reloadAsset(BaseMotionAsset motion) {
      // Only inspects and selects the motion.
      this.assetLoader.inspectMotion(motion, true);
      this.assetLoader.selectMotion(motion);
   }

   public final void exportAsset(BaseMotionAsset motion) {
      this.context.getHud().browseFile(file -> {
         AssetRepository repository;
         DefaultAsset export = (repository = this.workspace.getActiveWorld().getAssetRepository()).exportMotion(file, motion, repository.getPlatform());
         Task task;
         (task = new Task(loader -> {
            this.context.getNotifier().notify(EditorText.exportSuccessfull);
            return Boolean.TRUE;
         })).addDependency(export.getTask());
         this.context.getLoader().queue(task);
      }, null);
   }

   public final void reimportAsset(BaseMotionAsset motion) {
      // Only stream motions have a source file. It is the parent model's file, opened through
      // exportModelDefault.
      if (motion instanceof MotionFromStream) {
         this.exportModelDefault(((MotionFromStream)motion).getParentModel());
         return;
      }

      this.context.getHud().showDialog(DialogAction.invalidOperationDialog);
   }

   private void importFileToAssets(File file) {
      // Opening runs on the task queue through the context's file opener.
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         this.context.getFileOpener().openFile(file);
         return Boolean.TRUE;
      }));
   }

   public final void renameDirectory(String path, boolean all) {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         String newPath;
         // A cancelled input, or a new name that normalises to the same directory as the old one,
         // returns FALSE with nothing changed.
         if ((newPath = this.context.getHud().askInput(EditorText.renameDirQ, path)) == null) {
            return Boolean.FALSE;
         } else {
            String oldDir = AssetRepository.toDirectoryPath(path);
            String newDir = AssetRepository.toDirectoryPath(newPath);
            if (oldDir.equals(newDir)) {
               return Boolean.FALSE;
            } else {
               AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
               this.workspace.clearSelection();
               boolean renamed = false;

               // findModelsIn receives !all and all with the old directory. Each model found is
               // moved into the new directory and its referencing nodes are reapplied.
               for (ModelAsset2 model : repository.findModelsIn(!all, all, oldDir)) {
                  this.renameModelInPlace(model, newDir);
                  renamed = true;
               }

               // When no model was moved, the user is told of a conflict for the old directory,
               // and the task still returns TRUE.
               if (!renamed) {
                  this.context.getHud().showInfo((Object)EditorText.renameDirConflict.format(new Object[]{oldDir}));
               }

               return Boolean.TRUE;
            }
         }
      }));
   }

   private void renameModelInPlace(ModelAsset2 model, String directory) {
      // The asset from the rename task is used as both the new and the old model, so components
      // are reapplied without rebinding any reference.
      ModelAsset2 renamed = this.workspace.getActiveWorld().getAssetRepository().renameModelTask(model, directory).getLoadedAsset();
      this.refreshModelObjects(renamed, renamed);
   }

   /**
    * Rebinds every node in every scene that references oldModel, and any node referring to those,
    * to newModel. Passing the same model for both arguments just reapplies the components. Change
    * notifications are sent only for nodes in the current level's scene, if one is shown.
    */
   private void refreshModelObjects(ModelAsset2 newModel, ModelAsset2 oldModel) {
      LevelModeController level = this.workspace.getLevel();
      Array changed = new Array();
      SceneGraph[] scenes;
      int count = (scenes = this.workspace.getEntries()).length;

      for(int index = 0; index < count; ++index) {
         SceneGraph scene = scenes[index];
         boolean current = level != null && scene == level.getLevel();

         for (SceneNode node : scene.getReferencing(oldModel)) {
            // replaceReference runs on the scene once for each referencing node, with the same
            // pair. The components of the node and of every node referring to it are then
            // reapplied.
            scene.replaceReference(newModel, oldModel);
            ComponentFieldUtil.applyComponents(this.workspace, node, (ResourceClassLoader)null);
            if (current) {
               changed.add(node);
            }

            for (SceneNode referrer : scene.getReferrers(node)) {
               ComponentFieldUtil.applyComponents(this.workspace, referrer, (ResourceClassLoader)null);
               if (current) {
                  changed.add(referrer);
               }
            }
         }
      }

      // Refresh events fire only after every scene has been rebound.
      Iterator iterator = changed.iterator();

      while(iterator.hasNext()) {
         SceneNode node = (SceneNode)iterator.next();
         this.workspace.getManipulators().fireGameObjectUpdate(node, AssetChangeListener.ChangeType.refresh);
      }

   }

   public final void removeDirectory(String path, boolean all) {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         if (!this.context.getHud().confirm(EditorText.removeDirQ.format(new Object[]{path}))) {
            return Boolean.FALSE;
         } else {
            // After one confirmation, every model found is removed with removeModel(model, false).
            // Its game objects and placed nodes go without per-item dialogs.
            for (ModelAsset2 model : this.workspace.getActiveWorld().getAssetRepository().findModelsIn(!all, all, path)) {
               this.removeModel(model, false);
            }

            return Boolean.TRUE;
         }
      }));
   }

   public final void selectRetargetInfo(ValidCallback<NamedValue<RetargetInfo>> callback) {
      // The name panel starts from a default name, and CreateNamedAssetCallback combines the
      // entered name with the caller's callback.
      this.pickAssetName("retargetinfo-1", new CreateNamedAssetCallback(this, callback));
   }

   public final void putRetargetInfo(String name, RetargetInfo info) {
      this.workspace.getActiveWorld().getAssetRepository().addRetargetInfo(name, info);
   }

   public final void editRetargetName(RetargetInfo info) {
      AssetRepository repository;
      // The current name seeds the panel. RenameAssetCallback gets the repository and that old
      // name.
      String name = (repository = this.workspace.getActiveWorld().getAssetRepository()).getRetargetInfoName(info);
      this.pickAssetName(name, new RenameAssetCallback(this, repository, name));
   }

   private void pickAssetName(String name, ValidCallback<String> callback) {
      // RetargetInfo.class is passed to the name panel, and name checking is always on here.
      NewAssetPanel.show(this.workspace, name, true, new ValidCallback() {
         private void deliver(String result) {
            callback.onValid(result);
         }

         @Override
         public final void onCancel() {
            callback.onCancel();
         }

         @Override
         public final void onValid(Object object) {
            String result = (String)object;
            callback.onValid(result);
         }
      }, RetargetInfo.class);
   }

   public final void deleteRetargetInfo(RetargetInfo info) {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         AssetRepository repository;
         String name;
         // An info with no name in the repository returns FALSE without a dialog. Otherwise the
         // user confirms the info and then every retargeted motion built on it, and the
         // repository's removal result is returned.
         if ((name = (repository = this.workspace.getActiveWorld().getAssetRepository()).getRetargetInfoName(info)) == null) {
            return Boolean.FALSE;
         } else if (!this.removeDialog.pickAsset(EditorText.removeRetargetInfo, new NamedValue(name, info))) {
            this.context.getHud().showDialog(DialogAction.abortDialog);
            return Boolean.FALSE;
         } else if (!this.removeDialog.pickAssets(EditorText.removeMotion, repository.getMotionsFor(info))) {
            this.context.getHud().showDialog(DialogAction.abortDialog);
            return Boolean.FALSE;
         } else {
            this.workspace.clearSelection();
            return repository.removeRetargetInfo(name);
         }
      }));
   }

   public final void selectRetargetInfoFor(RetargetInfo info) {
      AssetRepository repository;
      String name = (repository = this.workspace.getActiveWorld().getAssetRepository()).getRetargetInfoName(info);
      Array<RetargetedMotionAsset> motions = repository.getMotionsFor(info);
      // Lists the motions retargeted with the info. Picking one opens it for editing through
      // editMotionRetarget.
      this.removeDialog.pickAssetAsync(motion -> this.editMotionRetarget(motion), EditorText.selectRetargetInfo.format(new Object[]{name}), motions);
   }

   public final void newAnimGraph() {
      this.createAnimGraph(new AnimGraph(), "animgraph-1", true);
   }

   private void createAnimGraph(AnimGraph graph, String name, boolean checkName) {
      // checkName is true for new graphs and false for imported ones, so imported names go to the
      // panel unchecked.
      this.pickAnimGraphName(name, checkName, new SaveAnimGraphAsCallback(this, graph));
   }

   public final void editAnimGraph(AnimGraph graph) {
      AssetRepository repository;
      String name = (repository = this.workspace.getActiveWorld().getAssetRepository()).getAnimGraphName(graph);
      this.pickAnimGraphName(name, true, new RenameGraphCallback(this, repository, name));
   }

   public final void putAnimGraph(NamedValue<AnimGraph> entry, NodeGraph view) {
      // The graph is stored in the repository, and its editor view is registered under the same
      // name.
      this.workspace.getActiveWorld().getAssetRepository().addAnimGraph(entry.name, entry.value);
      this.workspace.getWorldModel().putNode(entry.name, view);
   }

   private void pickAnimGraphName(String name, boolean checkName, ValidCallback<String> callback) {
      NewAssetPanel.show(this.workspace, name, checkName, new ValidCallback() {
         private void deliver(String result) {
            callback.onValid(result);
         }

         @Override
         public final void onCancel() {
            callback.onCancel();
         }

         @Override
         public final void onValid(Object object) {
            String result = (String)object;
            callback.onValid(result);
         }
      }, AnimGraph.class);
   }

   public final void deleteAnimGraph(AnimGraph graph) {
      AssetRepository repository;
      // The name is looked up at call time, before the task runs. After confirmation the graph is
      // removed and its view entry set to null. A refusal returns FALSE without the abort dialog.
      String name = (repository = this.workspace.getActiveWorld().getAssetRepository()).getAnimGraphName(graph);
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         if (!this.removeDialog.pickAsset(EditorText.removeAnimGraph, new NamedValue(name, graph))) {
            return Boolean.FALSE;
         } else {
            this.workspace.clearSelection();
            boolean removed = repository.removeAnimGraph(name);
            this.workspace.getWorldModel().putNode(name, null);
            return removed;
         }
      }));
   }

   public final void exportAnimGraph(AnimGraph graph) {
      Array filters = GraphPanel.getAnimGraphFilters(false);
      this.context.getHud().showBrowser(new Hud.BrowseRequest(file -> {
         Stream stream = new Stream(file.getAbsolutePath());
         String name;
         if ((name = this.workspace.getActiveWorld().getAssetRepository().getAnimGraphName(graph)) == null) {
            // A graph with no repository name takes one from the file, dropping the suffix and one
            // more character. "walk.anim.xml" has 13 characters, and removing 8 + 1 leaves "walk".
            // Files with other endings keep their full name.
            if ((name = file.getName()).endsWith("anim.xml")) {
               name = name.substring(0, name.length() - 8 - 1);
            } else if (name.endsWith("anim.json")) {
               name = name.substring(0, name.length() - 9 - 1);
            }
         }

         AnimGraphLibraryIO io;
         (io = new AnimGraphLibraryIO(name)).add(new XmlEntry(name, graph));

         try {
            // Failures, including opening the output stream, are shown as errors. The success
            // notice appears only after a complete write.
            io.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
            this.context.getNotifier().notify(EditorText.exportSuccessfull);
         } catch (Throwable e) {
            this.context.getHud().showErrorWithContext((Object)null, e);
         }
      }, filters, (Predicate)filters.get(this.workspace.getActiveWorld().getProjectSettings().usesDefaultFormat() ? 0 : 1)));
   }

   public final void importAnimGraphs() {
      Array filters = GraphPanel.getAnimGraphFilters(true);
      this.context.getHud().browseFiles(file -> {
         Stream stream = new Stream(file.getAbsolutePath());

         try {
            // Each graph in the library goes to createAnimGraph with its stored name and no name
            // check. A read failure shows the error.
            Iterator iterator = AnimGraphLibraryIO.read(stream).getEntries().iterator();

            while(iterator.hasNext()) {
               XmlEntry entry = (XmlEntry)iterator.next();
               this.createAnimGraph((AnimGraph)entry.value, entry.name, false);
            }
         } catch (Throwable e) {
            this.context.getHud().showErrorWithContext((Object)null, e);
         }
      }, filters, (Predicate)filters.get(this.workspace.getActiveWorld().getProjectSettings().usesDefaultFormat() ? 0 : 1), false);
   }

   public final void newMaterial(String name, ValidCallback<Void> onCreated, ValidCallback<MaterialPlatformAsset> onMaterial) {
      // A null name falls back to a default. LoadNamedNodeCallback gets both callbacks.
      if (name == null) {
         name = "material-1";
      }

      NewAssetPanel.show(this.workspace, name, true, new LoadNamedNodeCallback(this, onCreated, onMaterial), MaterialPlatformAsset.class);
   }

   public final void putMaterial(MaterialPlatformAsset material, String name) {
      this.workspace.clearSelection();
      // Stores the material's platform under the given name after clearing the selection.
      this.workspace.getActiveWorld().getAssetRepository().addMaterial(name, material.getPlatform());
   }

   public final void deleteMaterial(MaterialPlatformAsset material) {
      this.assetLoader.inspectMaterial((MaterialPlatformAsset)null, false);
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         // The inspector was cleared first. The user confirms the material and then its users, and
         // a refusal returns FALSE without the abort dialog.
         if (!this.removeDialog.pickAsset(EditorText.removeMaterial, material)) {
            return Boolean.FALSE;
         } else if (!this.removeDialog.pickAssets(EditorText.materialUsedBy, repository.getMaterialUsers(material))) {
            return Boolean.FALSE;
         } else {
            this.workspace.clearSelection();
            return repository.removeMaterial(material);
         }
      }));
   }

   public final void newMaterialGraph() {
      this.createMaterialGraph(new MaterialGraph(), "materialgraph-1", true);
   }

   private void createMaterialGraph(MaterialGraph graph, String name, boolean checkName) {
      this.pickMaterialGraphName(name, checkName, new CreateMaterialGraphCallback(this, graph));
   }

   public final void editMaterialGraph(MaterialAsset2 material) {
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      String name = material.getName();
      // The material's name seeds the panel, and RenameGraphAssetCallback receives the repository
      // and that name.
      this.pickMaterialGraphName(name, true, new RenameGraphAssetCallback(this, repository, name));
   }

   public final void putMaterialGraph(MaterialAsset2 material, NodeGraph view) {
      // The graph is stored under the material's name, and the view is registered with putEdge,
      // whereas putAnimGraph uses putNode.
      this.workspace.getActiveWorld().getAssetRepository().addMaterial(material.getName(), material.getGraph());
      this.workspace.getWorldModel().putEdge(material.getName(), view);
   }

   private void pickMaterialGraphName(String name, boolean checkName, ValidCallback<String> callback) {
      NewAssetPanel.show(this.workspace, name, checkName, new ValidCallback() {
         private void deliver(String result) {
            callback.onValid(result);
         }

         @Override
         public final void onCancel() {
            callback.onCancel();
         }

         @Override
         public final void onValid(Object object) {
            String result = (String)object;
            callback.onValid(result);
         }
      }, MaterialAsset2.class);
   }

   public final void deleteMaterialGraph(MaterialAsset2 material) {
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      String name = material.getName();
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         if (!this.removeDialog.pickAsset(EditorText.removeMaterialGraph, material)) {
            // After the graph itself, the user confirms the materials built on it. Removal also
            // clears the view entry with putEdge(name, null).
            return Boolean.FALSE;
         } else if (!this.removeDialog.pickAssets(EditorText.removeMaterial, repository.getMaterialFor(material))) {
            return Boolean.FALSE;
         } else {
            this.workspace.clearSelection();
            boolean removed = repository.removeMaterialGraph(name);
            this.workspace.getWorldModel().putEdge(name, null);
            return removed;
         }
      }));
   }

   public final void exportMaterialGraph(MaterialAsset2 material) {
      Array filters = ixledex.tool.ui.matgrapheditor.GraphPanel.getMaterialGraphFilters(false);
      this.context.getHud().showBrowser(new Hud.BrowseRequest(file -> {
         Stream stream = new Stream(file.getAbsolutePath());
         String name;
         // The name comes from the material, and only a null name falls back to the file.
         // "stone.material.xml" has 18 characters, and removing 12 + 1 leaves "stone".
         if ((name = material.getName()) == null) {
            if ((name = file.getName()).endsWith("material.xml")) {
               name = name.substring(0, name.length() - 12 - 1);
            } else if (name.endsWith("material.json")) {
               name = name.substring(0, name.length() - 13 - 1);
            }
         }

         MaterialGraphLibraryIO io;
         (io = new MaterialGraphLibraryIO(name)).add(new XmlEntry(name, material.getGraph()));

         try {
            io.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
            this.context.getNotifier().notify(EditorText.exportSuccessfull);
         } catch (Throwable e) {
            this.context.getHud().showErrorWithContext((Object)null, e);
         }
      }, filters, (Predicate)filters.get(this.workspace.getActiveWorld().getProjectSettings().usesDefaultFormat() ? 0 : 1)));
   }

   public final void importMaterialGraphs() {
      Array filters = ixledex.tool.ui.matgrapheditor.GraphPanel.getMaterialGraphFilters(true);
      this.context.getHud().browseFiles(file -> {
         Stream stream = new Stream(file.getAbsolutePath());

         try {
            Iterator iterator = MaterialGraphLibraryIO.read(stream).getEntries().iterator();

            while(iterator.hasNext()) {
               XmlEntry entry = (XmlEntry)iterator.next();
               this.createMaterialGraph((MaterialGraph)entry.value, entry.name, false);
            }
         } catch (Throwable e) {
            this.context.getHud().showErrorWithContext((Object)null, e);
         }
      }, filters, (Predicate)filters.get(this.workspace.getActiveWorld().getProjectSettings().usesDefaultFormat() ? 0 : 1), false);
   }

   public final void newSpline(Spline spline) {
      this.createSpline(spline, "spline-1", true);
   }

   private void createSpline(Spline spline, String name, boolean checkName) {
      // SaveSplineCallback receives the spline. Names are checked only for new splines, not
      // imported ones.
      NewAssetPanel.show(this.workspace, name, checkName, new SaveSplineCallback(this, spline), Spline.class);
   }

   public final void deleteSpline(Spline spline) {
      // The inspector is cleared and the name looked up now. After confirmation the repository
      // removes the spline by that name.
      this.assetLoader.inspectSpline(null, false, false);
      AssetRepository repository;
      String name = (repository = this.workspace.getActiveWorld().getAssetRepository()).getSplineName(spline);
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         if (!this.removeDialog.pickAsset(EditorText.removeSpline, new NamedValue(name, spline))) {
            return Boolean.FALSE;
         } else {
            this.workspace.clearSelection();
            return repository.removeSpline(name);
         }
      }));
   }

   public final void exportSpline(Spline spline) {
      Array filters = SplineEditor.getSplineFilters();
      this.context.getHud().showBrowser(new Hud.BrowseRequest(file -> {
         Stream stream = new Stream(file.getAbsolutePath());
         String name;
         if ((name = this.workspace.getActiveWorld().getAssetRepository().getSplineName(spline)) == null) {
            if ((name = file.getName()).endsWith("spline.xml")) {
               // "path.spline.xml" has 15 characters, and removing 10 + 1 leaves "path". The other
               // endings work the same way.
               name = name.substring(0, name.length() - 10 - 1);
            } else if (name.endsWith("spline.json")) {
               name = name.substring(0, name.length() - 11 - 1);
            }
         }

         SplineLibraryIO io;
         (io = new SplineLibraryIO(name)).add(new XmlEntry(name, spline));

         try {
            io.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
            this.context.getNotifier().notify(EditorText.exportSuccessfull);
         } catch (Throwable e) {
            this.context.getHud().showErrorWithContext((Object)null, e);
         }
      }, filters, (Predicate)filters.get(this.workspace.getActiveWorld().getProjectSettings().usesDefaultFormat() ? 0 : 1)));
   }

   public final void importSplines() {
      Array filters = SplineEditor.getSplineFilters();
      this.context.getHud().browseFiles(file -> {
         Stream stream = new Stream(file.getAbsolutePath());

         try {
            Iterator iterator = SplineLibraryIO.read(stream).getEntries().iterator();

            while(iterator.hasNext()) {
               XmlEntry entry = (XmlEntry)iterator.next();
               this.createSpline((Spline)entry.value, entry.name, false);
            }
         } catch (Throwable e) {
            this.context.getHud().showErrorWithContext((Object)null, e);
         }
      }, filters, (Predicate)filters.get(this.workspace.getActiveWorld().getProjectSettings().usesDefaultFormat() ? 0 : 1), false);
   }

   public final void confirmRemoveControlPoint(ValidCallback<Void> callback) {
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         // The callback gets onValid(null) on confirmation and onCancel otherwise. Nothing is
         // removed here.
         if (!this.context.getHud().confirm(Strings.removeConfirmControlPoint)) {
            callback.onCancel();
            return Boolean.FALSE;
         } else {
            callback.onValid(null);
            return Boolean.TRUE;
         }
      }));
   }

   public final void removeControlPoints(Spline spline, Array<ControlPoint> points) {
      AssetRepository repository;
      String name = (repository = this.workspace.getActiveWorld().getAssetRepository()).getSplineName(spline);
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         if (!this.context.getHud().confirm(Strings.removeConfirmControlPoint)) {
            this.context.getHud().showDialog(DialogAction.abortDialog);
            return Boolean.FALSE;
         } else {
            this.workspace.clearSelection();
            KeyFrame controlPoints = spline.getControlPoints();

            // The index is looked up again for each point after the earlier removals, and points
            // not found are skipped.
            for (ControlPoint point : points) {
               int index;
               if ((index = spline.indexOf(point)) >= 0) {
                  controlPoints.removeIndex(index);
               }
            }

            // The edited spline is stored again under the name read when the method was called.
            repository.addSpline(name, spline);
            return Boolean.TRUE;
         }
      }));
   }

   public final void newGameObject() {
      this.pickGameObject((ValidCallback)null);
   }

   private void pickGameObject(ValidCallback<SceneNode> callback) {
      // CreateNamedEntityCallback gets the optional callback, which is null for a plain new game
      // object.
      NewAssetPanel.show(this.workspace, "gameObject-1", true, new CreateNamedEntityCallback(this, callback), SceneNode.class);
   }

   public final void addSubGameObject(SceneNode parent) {
      this.showSubGameObjectPanel(parent, (ValidCallback)null);
   }

   private void showSubGameObjectPanel(SceneNode parent, ValidCallback<SceneNode> callback) {
      LevelModeController level = this.workspace.getOrCreateLevel();
      this.checkScene(level.getLevel());
      // The name check rejects any name containing a slash or backslash, and any name already used
      // by a direct child of parent. "arm" is refused when parent has a child "arm", while deeper
      // descendants are not checked.
      NewAssetPanel2.show(this.workspace, "subGameObject-1", true, new ReplaceEntityCallback(this, parent, level, callback), name -> {
         if (!name.contains("/") && !name.contains("\\")) {
            SceneNode[] children;
            int count = (children = parent.getChildArray()).length;

            for(int index = 0; index < count; ++index) {
               if (children[index].getName2().equals(name)) {
                  return false;
               }
            }

            return true;
         } else {
            return false;
         }
      });
   }

   public final void editGameObject(SceneNode node) {
      LevelModeController level = this.workspace.getOrCreateLevel();
      this.checkScene(level.getLevel());
      // The node must belong to the current level's scene, otherwise checkSceneOwns throws
      // IllegalStateException before the panel opens.
      checkSceneOwns(level.getLevel(), node);
      NewGameObjectPanel.editGameObject(this.workspace, level, node, new ReparentObjectCallback(this, level, node));
   }

   public final void deleteGameObject(SceneNode node) {
      // Throws before anything is queued if the node's root is not held by the repository.
      this.checkGameObject(node);
      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         // The dialog lists the node with all its related game objects. Removal then goes through
         // removeGameObjectTree.
         if (!this.removeDialog.pickAssets(EditorText.removeGameObject, this.collectRelatedGameObjects(node))) {
            this.context.getHud().showDialog(DialogAction.abortDialog);
            return Boolean.FALSE;
         } else {
            this.workspace.clearSelection();
            this.removeGameObjectTree(node);
            return Boolean.TRUE;
         }
      }));
   }

   private HashSet<SceneNode> collectRelatedGameObjects(SceneNode node) {
      this.checkGameObject(node);
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      // Starts from the node and its repository dependents, then adds every scene's dependents of
      // those, and finally drops entries nested under another entry.
      HashSet gameObjects;
      (gameObjects = new HashSet<>()).add(node);
      gameObjects.addAll(repository.getDependents(node));
      HashSet related = new HashSet<>();
      SceneGraph[] scenes;
      int count = (scenes = this.workspace.getEntries()).length;

      for(int index = 0; index < count; ++index) {
         SceneGraph scene = scenes[index];

         for (SceneNode gameObject : (HashSet<SceneNode>)gameObjects) {
            related.addAll(scene.getDependents(gameObject));
         }
      }

      related.addAll(gameObjects);
      return this.removeNestedGameObjects(related);
   }

   private void removeGameObjectTree(SceneNode node) {
      this.checkGameObject(node);
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      Array removed = new Array();
      HashSet gameObjects;
      (gameObjects = new HashSet<>()).add(node);
      gameObjects.addAll(repository.getDependents(node));
      SceneGraph[] scenes;
      int count = (scenes = this.workspace.getEntries()).length;

      for(int index = 0; index < count; ++index) {
         SceneGraph scene = scenes[index];
         // For each scene, the dependents of the collected game objects are reduced to top-level
         // nodes and removed from that scene. Those roots join the removed list.
         HashSet dependents = new HashSet<>();

         for (SceneNode gameObject : (HashSet<SceneNode>)gameObjects) {
            dependents.addAll(scene.getDependents(gameObject));
         }

         HashSet roots;
         for (Iterator iterator = (roots = this.removeNestedGameObjects(dependents)).iterator(); iterator.hasNext();) {
            SceneNode dependent = (SceneNode)iterator.next();
            scene.removeNode(dependent);
         }

         removed.addAll(roots);
      }

      // Detaches every collected game object from its parent. One that has no parent is removed
      // from the repository instead.
      for (SceneNode gameObject : (HashSet<SceneNode>)gameObjects) {
         removed.add(gameObject);
         SceneNode parent;
         if ((parent = gameObject.getParentNode()) == null) {
            repository.removeNode(gameObject);
            continue;
         }

         parent.removeChild(gameObject);
      }

      // finishRemoval fires remove events for the scene roots and game objects before destroying
      // their trees.
      this.finishRemoval(removed);
   }

   public final void placeGameObject(SceneNode parent) {
      this.checkGameObject(parent);
      // A game object is created in the current level, or in a new one, and once created it is
      // reparented under parent.
      this.addGameObject(this.getOrCreateLevel(), (SceneNode)null, created -> this.reparentGameObjectNow(created, parent));
   }

   public final void detachChildren(SceneNode gameObject) {
      this.checkGameObject(gameObject);
      LevelModeController level;
      if ((level = this.workspace.getLevel()) != null) {
         // Every node in the current level whose prototype is gameObject is reset with the flag
         // set. Nothing happens without a level.
         for (SceneNode node : level.getLevel().getNodes(null)) {
            if (node.getPrototype() == gameObject) {
               level.resetNode(node, true);
            }
         }

      }
   }

   private void copyGameObjectAcross(SceneNode source, SceneNode target) {
      this.checkGameObject(source);
      this.checkGameObject(target);
      SceneGraph[] scenes;
      int count = (scenes = this.workspace.getEntries()).length;

      for(int index = 0; index < count; ++index) {
         // Each scene's collectBindings runs with the pair. The static copyAcross reaches this
         // method.
         scenes[index].collectBindings(source, target);
      }

   }

   private void moveGameObjectAcross(SceneNode source, SceneNode target) {
      this.checkGameObject(source);
      this.checkGameObject(target);
      SceneGraph[] scenes;
      int count = (scenes = this.workspace.getEntries()).length;

      for(int index = 0; index < count; ++index) {
         // Each scene's notifyChildren runs with the pair. The static moveAcross reaches this
         // method.
         scenes[index].notifyChildren(source, target);
      }

   }

   public final boolean isInScene(SceneNode node) {
      // A node passes when the root of its tree is held by the repository, so children of a game
      // object pass as well.
      return this.workspace.getActiveWorld().getAssetRepository().contains(SceneNode.getRoot(node));
   }

   public final void checkGameObject(SceneNode node) {
      if (!this.isInScene(node)) {
         throw new IllegalStateException();
      }
   }

   private boolean isSceneMissing(SceneGraph scene) {
      SceneGraph[] scenes;
      int count = (scenes = this.workspace.getEntries()).length;

      // The comparison is by identity, so an equal but different SceneGraph object counts as
      // missing.
      for(int index = 0; index < count; ++index) {
         if (scenes[index] == scene) {
            return false;
         }
      }

      return true;
   }

   private void checkScene(SceneGraph scene) {
      if (!this.isSceneMissing(scene)) {
         throw new IllegalStateException();
      }
   }

   public final void addGameObject(LevelModeController level, SceneNode parent) {
      this.addGameObject(level, parent, (ValidCallback)null);
   }

   public final void addModelToLevel(ModelAsset2 model) {
      // The created node gets the model's components applied.
      this.addGameObject(this.getOrCreateLevel(), (SceneNode)null, node -> ComponentFieldUtil.applyComponents(this.workspace, node, model));
   }

   private void addGameObject(LevelModeController level, SceneNode parent, ValidCallback<SceneNode> callback) {
      // When the level's scene is not among the workspace entries, the sub-object panel opens
      // under parent. Otherwise the game object panel creates one in the level from a draft
      // holding parent.
      if (this.isSceneMissing(level.getLevel())) {
         this.showSubGameObjectPanel(parent, callback);
      } else {
         NewGameObjectPanel.GameObjectDraft draft = new NewGameObjectPanel.GameObjectDraft(parent, null);
         NewGameObjectPanel.newGameObject(this.workspace, level, draft, new CreateGameObjectCallback(this, level, callback));
      }
   }

   public final void moveGameObjectTo(LevelModeController level, SceneNode node) {
      // Linked nodes are refused. Otherwise a new game object is made under the node's parent, and
      // the callback copies the node's tree into it, attaches it, makes it replace its parent in
      // the level, and applies components for the game scene.
      if (node.isLinked()) {
         this.context.getHud().showDialog(DialogAction.invalidOperationDialog);
      } else {
         checkSceneOwns(level.getLevel(), node);
         this.addGameObject(level, node.getParentNode(), created -> {
            LevelTreeUtil.copyTree(this.workspace, created, node, level);
            SceneNode parent = created.getParentNode();
            level.attachNode(created);
            level.replaceNode(parent, created);
            LevelTreeUtil.applyComponents(this.workspace, created, level.getGameScene());
         });
      }
   }

   public final void replaceGameObject(LevelModeController level, SceneNode node) {
      // Linked nodes are refused. The created game object gets a copy of the node's tree and then
      // replaces the node in the level's scene.
      if (node.isLinked()) {
         this.context.getHud().showDialog(DialogAction.invalidOperationDialog);
      } else {
         checkSceneOwns(level.getLevel(), node);
         this.pickGameObject(created -> {
            LevelTreeUtil.copyTree(this.workspace, created, node, null);
            level.getLevel().replaceNode(node, created);
         });
      }
   }

   public final void renameGameObject(SaveGuard guard, SceneNode node, String name) {
      // Only a root node held by the repository is renamed there. Any other node changes its own
      // name and fires a move event. guard.begin runs first in both cases.
      boolean isGameObject = this.isInScene(node) && SceneNode.getRoot(node) == node;
      guard.begin();
      if (isGameObject) {
         this.workspace.getActiveWorld().getAssetRepository().renameNode(node, name);
      } else {
         node.setName2(name);
         this.workspace.getManipulators().fireGameObjectUpdate(node, AssetChangeListener.ChangeType.move);
      }

   }

   public final void editGameObjectIn(LevelModeController level, SceneNode node) {
      // A level whose scene is not among the entries falls back to editGameObject.
      if (this.isSceneMissing(level.getLevel())) {
         this.editGameObject(node);
      } else {
         checkSceneOwns(level.getLevel(), node);
         NewGameObjectPanel.editGameObject(this.workspace, level, node, new ReparentObjectOnlyCallback(this, level, node));
      }
   }

   public final void editGameObjects(LevelModeController level, Array<SceneNode> nodes) {
      // Every node is checked before the panel opens, so a single node from elsewhere throws and
      // nothing is shown.
      for (SceneNode node : nodes) {
         checkSceneOwns(level.getLevel(), node);
      }

      NewGameObjectPanel.editGameObjects(this.workspace, level, nodes, new ReparentObjectsCallback(this, nodes, level));
   }

   public final void reparentGameObject(SceneNode node, SceneNode parent) {
      // Skips the work when parent is already the node's prototype.
      if (node.getPrototype() != parent) {
         this.reparentGameObjectNow(node, parent);
      }
   }

   void reparentGameObjectNow(SceneNode node, SceneNode parent) {
      LevelModeController level;
      // Requires a current level containing node, and a parent, if one is given, that is held in
      // the repository. The node's tree is destroyed, replaced against parent, refreshed and
      // announced with a refresh event.
      checkSceneOwns((level = this.workspace.getLevel()).getLevel(), node);
      if (parent != null) {
         this.checkGameObject(parent);
      }

      LevelModeController.destroyNodeTree(node);
      level.getLevel().replaceNode(node, parent);
      level.refreshNode(node);
      this.workspace.getManipulators().fireGameObjectUpdate(node, AssetChangeListener.ChangeType.refresh);
   }

   public final void refreshGameObject(SceneNode node) {
      // Only accepts a node outside the repository that has a prototype and is not linked, and
      // anything else throws IllegalStateException. The node's tree is rebuilt from its prototype
      // in the current level.
      if (!this.isInScene(node) && node.getPrototype() != null && !node.isLinked()) {
         LevelModeController level = this.workspace.getLevel();
         LevelModeController.destroyNodeTree(node);
         SceneGraph scene = level.getLevel();
         SceneNode gameObject;
         if ((gameObject = node.getPrototype()) == null) {
            throw new IllegalArgumentException();
         } else {
            scene.replaceNode(node, gameObject);
            level.refreshNode(node);
            this.workspace.getManipulators().fireGameObjectUpdate(node, AssetChangeListener.ChangeType.refresh);
         }
      } else {
         throw new IllegalStateException();
      }
   }

   public final void moveToScene(SceneGraph scene, SceneNode node) {
      // When the scene is not among the entries, the node is deleted instead. Otherwise it goes
      // through moveAllToScene as a one-element list.
      if (this.isSceneMissing(scene)) {
         this.deleteGameObject(node);
      } else {
         Array nodes;
         (nodes = new Array()).add(node);
         this.moveAllToScene(scene, nodes);
      }
   }

   public final void moveAllToScene(SceneGraph scene, Array<SceneNode> nodes) {
      // With a missing scene, each node falls back to moveToScene, which deletes it. Otherwise
      // every node must be in the scene, and a single confirmation covers them and their
      // dependents before they are removed.
      if (this.isSceneMissing(scene)) {
         for (SceneNode node : nodes) {
            this.moveToScene(scene, node);
         }

      } else {
         for (SceneNode node : nodes) {
            checkSceneOwns(scene, node);
         }

         this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
            HashSet removed;
            if ((removed = this.collectForRemoval(scene, nodes, true)) == null) {
               this.context.getHud().showDialog(DialogAction.abortDialog);
               return Boolean.FALSE;
            } else {
               this.workspace.clearSelection();
               this.removeFromScene(scene, removed);
               return Boolean.TRUE;
            }
         }));
      }
   }

   private HashSet<SceneNode> collectForRemoval(SceneGraph scene, Array<SceneNode> nodes, boolean confirm) {
      for (SceneNode node : nodes) {
         checkSceneOwns(scene, node);
      }

      // Starts from the given nodes, adds the scene's dependents of each, and drops nested
      // entries. It returns the set, or null when confirm is set and the user declines.
      HashSet removed = new HashSet<>(nodes);

      for (SceneNode node : nodes) {
         removed.addAll(scene.getDependents(node));
      }

      this.removeNestedGameObjects(removed);
      if (!confirm || this.removeDialog.pickAssets(EditorText.removeGameObject, removed)) {
         return removed;
      }

      return null;
   }

   // Keeps only the nodes whose ancestors are not in the set
   private HashSet<SceneNode> removeNestedGameObjects(HashSet<SceneNode> nodes) {
      int size;
      // The set is copied to an array, cleared, and refilled, so it changes in place and is also
      // returned, which lets callers ignore the return value. A node is kept unless another entry
      // is its parent according to Trees.isParentOf, so {A, A's child b, C} keeps A and C.
      SceneNode[] array = new SceneNode[size = nodes.size()];
      nodes.toArray(array);
      nodes.clear();

      for(int index = 0; index < size; ++index) {
         SceneNode node = array[index];
         boolean nested = false;
         int other = 0;

         while(true) {
            if (other < size) {
               // Compares the node with every other entry, and the first parent found marks it as
               // nested.
               if (index == other || !Trees.isParentOf(array[other], node)) {
                  ++other;
                  continue;
               }

               nested = true;
               break;
            }

            if (!nested) {
               nodes.add(node);
            }
            break;
         }
      }

      return nodes;
   }

   private void removeFromScene(SceneGraph scene, HashSet<SceneNode> nodes) {
      for (SceneNode node : nodes) {
         // Every node is checked before any is removed, so one node outside the scene throws while
         // the scene is still untouched.
         checkSceneOwns(scene, node);
      }

      Array removed = new Array();

      for (SceneNode node : nodes) {
         scene.removeNode(node);
      }

      removed.addAll(nodes);
      this.finishRemoval(removed);
   }

   private void finishRemoval(Array<SceneNode> nodes) {
      // All remove events fire before any tree is destroyed, so each event is sent while its
      // node's tree still exists.
      for (SceneNode node : nodes) {
         this.workspace.getManipulators().fireGameObjectUpdate(node, AssetChangeListener.ChangeType.remove);
      }

      for (SceneNode node : nodes) {
         LevelModeController.destroyNodeTree(node);
      }

   }

   private void removeModelObjects(ModelAsset2 model) {
      // Game objects built from the model are removed with their dependents first. Then in each
      // scene the placed nodes referencing it are collected without confirmation and removed.
      this.workspace.clearSelection();

      for (SceneNode node : this.findGameObjectsOf(model)) {
         this.removeGameObjectTree(node);
      }

      for (Map.Entry<SceneGraph, HashSet<SceneNode>> entry : this.findSceneObjectsOf(model).entrySet()) {
         SceneGraph scene = entry.getKey();
         Array nodes;
         (nodes = new Array()).addAll((Collection)entry.getValue());
         this.removeFromScene(scene, this.collectForRemoval(scene, nodes, false));
      }

   }

   private HashSet<SceneNode> findGameObjectsOf(ModelAsset2 model) {
      AssetRepository repository = this.workspace.getActiveWorld().getAssetRepository();
      Array scenes;
      (scenes = new Array()).addAll(Arrays.asList(repository.getAssetNodes()));
      return SceneGraph.findReferencing(model, scenes);
   }

   private HashMap<SceneGraph, HashSet<SceneNode>> findSceneObjectsOf(ModelAsset2 model) {
      // Maps each workspace scene to its nodes that reference the model, leaving out scenes with
      // none, so an empty map means no placed nodes.
      HashMap objects = new HashMap<>();
      SceneGraph[] scenes;
      int count = (scenes = this.workspace.getEntries()).length;

      for(int index = 0; index < count; ++index) {
         SceneGraph scene;
         HashSet nodes;
         if (!(nodes = (scene = scenes[index]).getReferencing(model)).isEmpty()) {
            objects.put(scene, nodes);
         }
      }

      return objects;
   }

   public final void refreshModelSelection(Array<ModelAsset2> models) {
      LevelModeController level;
      if ((level = this.workspace.getLevel()) == null) {
         return;
      }

      Array selected = new Array();

      // Nodes in the current level whose model resource path equals a given model's name are
      // selected in the scene editor. When nothing matches, the selection is left alone.
      for (SceneNode node : level.getLevel().getNodes(null)) {
         String name;
         if ((name = node.getModelResourcePath()) != null) {
            for (ModelAsset2 model : models) {
               if (model.getName().equals(name)) {
                  selected.add(node);
               }
            }
         }
      }

      if (!selected.isEmpty()) {
         this.sceneEditor.getBaseState().selectObjects(selected);
      }

   }

   public final void refreshModel(ModelAsset2 model) {
      this.refreshModelObjects(model, model);
   }

   public final void focusGameObject(SceneNode node) {
      this.sceneEditor.getActiveController().fitToBounds(new GameObjectBoundable(node));
   }

   public final void setBoundingVolumesVisible(boolean visible) {
      // The render option is stored even without a level. The per-instance flag is set only on
      // current-level nodes that have a model instance.
      this.workspace.getWorldModel().getRenderOptions().setDrawBoundingVolume(visible);
      LevelModeController level;
      if ((level = this.workspace.getLevel()) == null) {
         return;
      }

      for (SceneNode node : level.getLevel().getNodes(null)) {
         ModelInstance instance;
         if ((instance = node.getModelInstance()) != null) {
            instance.getModel().setDrawBoundingVolume(visible);
         }
      }

   }

   public final boolean isInAnyScene(SceneNode node) {
      SceneGraph[] scenes;
      int count = (scenes = this.workspace.getEntries()).length;

      for(int index = 0; index < count; ++index) {
         // Checks the workspace's scenes in order and stops at the first one that contains the
         // node.
         if (scenes[index].contains(node)) {
            return true;
         }
      }

      return false;
   }

   private void checkGameObjectInScene(SceneNode node) {
      if (!this.isInAnyScene(node)) {
         throw new IllegalStateException();
      }
   }

   private static void checkSceneOwns(SceneGraph scene, SceneNode node) {
      // Throws IllegalStateException when the node is not in the scene. Callers use it as a
      // precondition before changing nodes.
      if (!scene.contains(node)) {
         throw new IllegalStateException();
      }
   }

   public final void deleteHistory() {
      Project project;
      if ((project = this.workspace.getActiveWorld()) == null) {
         return;
      }

      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         if (!this.context.getHud().confirm(EditorText.deleteHistoyQ)) {
            this.context.getHud().showDialog(DialogAction.abortDialog);
            return Boolean.FALSE;
         } else {
            // Uses the same cancel pattern as saving: the history is cleared only if
            // project.execute was not cancelled.
            CancelPolicy cancel;
            (cancel = new CancelPolicy()).setAllowed(true);
            AppContext appContext = this.context;
            Runnable runnable = () -> {
               project.execute(cancel);
               cancel.setAllowed(false);
               if (!cancel.isCancelled()) {
                  project.getVersioning().clearHistory();
               }

            };
            WaitDialogs.runHistoryDelete(appContext, cancel, runnable);
            return Boolean.TRUE;
         }
      }));
   }

   public final void deleteSnapshots() {
      Project project;
      if ((project = this.workspace.getActiveWorld()) == null) {
         return;
      }

      this.context.getTaskQueue().submit(new Task<Boolean>(task -> {
         if (!this.context.getHud().confirm(EditorText.deleteSnapshotsQ)) {
            this.context.getHud().showDialog(DialogAction.abortDialog);
            return Boolean.FALSE;
         } else {
            // The snapshots are cleared only when the execute run finished without being
            // cancelled.
            CancelPolicy cancel;
            (cancel = new CancelPolicy()).setAllowed(true);
            AppContext appContext = this.context;
            Runnable runnable = () -> {
               project.execute(cancel);
               cancel.setAllowed(false);
               if (!cancel.isCancelled()) {
                  project.getVersioning().clearSnapshots();
               }

            };
            WaitDialogs.runSnapshotsDelete(appContext, cancel, runnable);
            return Boolean.TRUE;
         }
      }));
   }

   final boolean convertProject(Project project) {
      AppContext appContext = this.context;
      Supplier converter = () -> {
         ProjectConverter tabs = this.workspace.getTabs();
         // Only versioning state 17 is converted, through the workspace's tabs. Any other state
         // throws IllegalStateException inside the wait dialog.
         switch(project.getVersioning().getState()) {
         case 17:
            return tabs.runConvert(project);
         default:
            throw new IllegalStateException();
         }
      };
      return (Boolean)WaitDialog.run(appContext, EditorText.waitConvertTitle, EditorText.waitConvert, converter);
   }

   private ProjectActions(AppContext context, BonzaiEditor workspace, EditorSceneRenderer projectCloser, ProjectPanels assetLoader, EditorScreen sceneEditor, AssetPicker removeDialog) {
      this.context = context;
      this.workspace = workspace;
      this.projectCloser = projectCloser;
      this.assetLoader = assetLoader;
      this.sceneEditor = sceneEditor;
      this.removeDialog = removeDialog;
      this.editor = workspace;
      this.mainFrame = context;
   }

   private Boolean onModelLoaded(ModelLoadTask work, Task task) throws Throwable {
      // Runs on the loader after the repository's load task. A failed load shows the error with
      // the asset's name and returns FALSE.
      if (work.hasError()) {
         this.context.getHud().showErrorWithContext(Strings.failToLoad.format(new Object[]{work.getLoadedAsset().getName()}), work.getError());
         return Boolean.FALSE;
      } else {
         ModelAsset2 model = work.getLoadedAsset();
         // Referencing nodes are refreshed only when the load finished. Inspection and selection
         // follow unless the panels have an active selection.
         if (work.isFinished()) {
            this.refreshModelObjects(model, model);
         }

         if (!this.assetLoader.isSelectionActive()) {
            this.assetLoader.inspectModel(model, false);
            this.assetLoader.selectModel(model);
         }

         return Boolean.TRUE;
      }
   }

   // The names the menus, popups and panels call for the actions above.

   public final void addAnimGraph() {
      this.newAnimGraph();
   }

   public final void addMaterialGraph() {
      this.newMaterialGraph();
   }

   public final void addMaterial(String name, ValidCallback<Void> onCreated, ValidCallback<MaterialPlatformAsset> onMaterial) {
      this.newMaterial(name, onCreated, onMaterial);
   }

   public final void createAsset(String name, ValidCallback<Void> onCreated, ValidCallback<MaterialPlatformAsset> onMaterial) {
      this.newMaterial(name, onCreated, onMaterial);
   }

   public final void addSpline(Spline spline) {
      this.newSpline(spline);
   }

   public final void addModel(ModelAsset2 model) {
      // Opens the motion retarget panel preset with the model.
      this.showMotionRetarget(model);
   }

   public final void addRetarget(ValidCallback<NamedValue<RetargetInfo>> callback) {
      this.selectRetargetInfo(callback);
   }

   public final void importAnimGraph() {
      this.importAnimGraphs();
   }

   public final void importMaterialGraph() {
      this.importMaterialGraphs();
   }

   public final void importSpline() {
      this.importSplines();
   }

   public final void cleanTextures() {
      this.removeAllTextures();
   }

   public final void applyToAll(Array<TextureAsset> textures, TextureParam param) {
      this.applyTextureParams(textures, param);
   }

   public final void requestConfirmation(ValidCallback<Void> callback) {
      this.confirmRemoveControlPoint(callback);
   }

   public final void deletePoints(Spline spline, Array<ControlPoint> points) {
      this.removeControlPoints(spline, points);
   }

   public final void deleteUnsavedNow() {
      // Runs the snapshot deletion, with its confirmation and wait dialog.
      this.deleteSnapshots();
   }

   public final void renameAsset(String path, boolean all) {
      // Renames a whole asset directory, offering path as the suggested new name.
      this.renameDirectory(path, all);
   }

   public final void loadAnimations(ModelAsset2 model, Model skinModel, ValidCallback<Void> onLoaded) {
      this.loadMotionsWithModel(model, skinModel, onLoaded);
   }

   /** Ends an edit of the project (SaveGuard.commit). */
   final void commit() {
      this.workspace.newHistoryHandle().commit();
   }

   static void checkOwns(SceneGraph scene, SceneNode node) {
      // Package-level static entry points that let the callback classes reach the private scene
      // and game object helpers.
      checkSceneOwns(scene, node);
   }

   static void copyAcross(ProjectActions actions, SceneNode source, SceneNode target) {
      actions.copyGameObjectAcross(source, target);
   }

   static void moveAcross(ProjectActions actions, SceneNode source, SceneNode target) {
      actions.moveGameObjectAcross(source, target);
   }
}
