package ixledex.editor;

import app.AssetRepository;
import app.Commit;
import app.ComponentRegistry;
import app.GitRepo;
import app.GitVersionManager;
import app.ResourceClassLoader;
import app.ResourceRoots;
import app.RevisionLabel;

import com.ixledex.gamekit.component.IComponent;
import com.ixledex.io.log.Log;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * An open world project: its folder and files, the world project version, the editor settings, the
 * user profile, the asset repository, the git versioning and the plug-in components. It is opened
 * on the first call of getOpenResult (ProjectActions.loadProject), so a project made only to reach
 * its repository (ProjectConverter's backup) is not read.
 */
public final class Project implements app.ScriptBehaviour.NameResolver {
	/** The current world project version; older projects are converted (ProjectConverter). */
	static final int CURRENT_VERSION = 17;

	/** Model import settings used when a model has none of its own (ProjectPanels). */
	public static final ModelReaderSettings defaultSettings = new ModelReaderSettings();

	/**
	 * open returns one of these. Only Opened attaches the plug-ins and fires the state events.
	 */
	public enum OpenResult {
		Opened, RepoNotAvailable, VersionTooOldUpgradeTo126, ConvertError, UnknownError
	}

	private final BonzaiEditor editor;
	private final ProjectFiles files;
	final WorldProjectIO worldProjectIO;
	private final Info info = new Info();
	private final EditorSettings editorSettings;
	private final UserProfile userProfile;
	private final AssetRepository assetRepository;
	private final ComponentRegistry componentRegistry;
	private final ChangeTracker changeTracker = new ChangeTracker();
	private final Versioning versioning = new Versioning();
	private final SaveSettings saveSettings = new SaveSettings();
	private final Scripting scripting = new Scripting();
	private final SelectionManager selectionManager = new SelectionManager();
	private final Snapshots snapshots = new Snapshots();
	private GitVersionManager versionManager;
	private ResourceClassLoader classLoader;
	private String classLoaderPaths;
	private OpenResult openResult;
	private boolean readOnly;
	/**
	 * Starts true, so a project that was never opened reports itself as loading and busy, and
	 * isReady stays false.
	 */
	private volatile boolean loading = true;
	private volatile boolean saving;
	private volatile boolean closed;

	Project(BonzaiEditor editor, ProjectFiles files) {
		this.editor = editor;
		this.files = files;
		this.worldProjectIO = new WorldProjectIO(this);
		this.editorSettings = new EditorSettings(this);
		this.userProfile = new UserProfile(this);
		// The repository is rooted at the project folder.
		this.assetRepository = new AssetRepository(editor, files.getDirectory());
		this.componentRegistry = new ComponentRegistry(editor);
		// The editor's own plug-in: Plugins > Export level, attached once the project is open.
		this.componentRegistry.addAttachable(ixledex.editor.plugin.levelexport.LevelExportPlugin.class);
	}

	// ---- opening, saving, closing

	/**
	 * Opens the project once: the git repository, then the world project (converting a project
	 * older than the current version), the editor settings, the user profile and the asset
	 * repository.
	 */
	public final synchronized OpenResult getOpenResult() {
		// The result is kept whatever it is. A failed open is not tried again on this object, and
		// later calls just return it.
		if (openResult == null) {
			loading = true;
			try {
				openResult = open();
			} finally {
				// loading is cleared before the plug-ins attach and the events fire, so listeners
				// already see the project as ready.
				loading = false;
			}
			if (openResult == OpenResult.Opened) {
				componentRegistry.attachAll();
				getEventDispatcher().fireAllStates();
			}
		}
		return openResult;
	}

	private OpenResult open() {
		ProjectLoader loader = editor.getPopups();
		try {
			// The user is read first: a new repository's first version is made by that user.
			if (files.getUserStream().exists()) {
				userProfile.reload();
			}
			if (!openRepository(false)) {
				return OpenResult.RepoNotAvailable;
			}
			if (!loader.loadProject(this)) {
				int version = info.getCompatVersion();
				// The world project was read but is older than the current version: it is
				// converted, then read again.
				if (version <= 0 || version >= CURRENT_VERSION) {
					// Reached for 0 or less (no version read) and for 17 or more. Only 1 to 16 go
					// on to conversion; 12, for example, is converted and read again.
					return OpenResult.UnknownError;
				}
				if (!editor.getHistory().convertProject(this)) {
					return OpenResult.ConvertError;
				}
				if (!loader.loadProject(this)) {
					// A second failed read after a successful conversion also counts as a
					// conversion error.
					return OpenResult.ConvertError;
				}
			}
			if (files.getWorldProjectStream().exists()) {
				// Editor and user settings are read only when the world project file exists;
				// otherwise they stay as constructed.
				files.loadEditorSettings(editorSettings);
				loader.loadUserSettings(this, new ProjectLoader.LoadCallback());
			}
			// Cleared after every read, so the project starts clean however the reads above marked
			// it.
			changeTracker.reset();
			return OpenResult.Opened;
		} catch (Throwable t) {
			// Any failure, Errors included, is logged and becomes UnknownError. getOpenResult then
			// keeps that result.
			Log.printStack(t);
			return OpenResult.UnknownError;
		}
	}

	/** Reset to a new, empty project of the current version. */
	final void reset() {
		// The id is cleared along with the version; a new one is not made here.
		info.setCompatVersion(CURRENT_VERSION);
		info.setProjectId(null);
	}

	/**
	 * Writes the world project, the asset repository, the editor settings and the user profile; a
	 * failed write throws an UncheckedIOException (closing a project saves from a Runnable).
	 */
	public final void save() {
		// isBusy reports true for the whole write, and the finally block clears it on success or
		// failure.
		saving = true;
		try {
			ProjectSaver saver = editor.getTools();
			saver.saveProject(this);
			saver.saveLocked(this);
			// The profile is written only once it is complete. An incomplete one is skipped
			// without error.
			if (userProfile.isComplete()) {
				userProfile.writeToFile();
			}
		} catch (java.io.IOException e) {
			// Only IOException is wrapped; runtime exceptions pass through unchanged.
			throw new java.io.UncheckedIOException(e);
		} finally {
			saving = false;
		}
		// The saved files are changes the current version does not hold yet.
		if (versionManager != null) {
			// Runs only after a save that did not throw, and not at all while no repository is
			// open.
			versionManager.checkIsSnapshot();
		}
	}

	/** Saves the project; a failed save is reported and marks the run as cancelled. */
	public final void execute(app.CancelPolicy cancel) {
		try {
			save();
		} catch (Throwable t) {
			// The failure is shown and swallowed here, so callers learn of it only through cancel.
			editor.getApplication().getHud().showErrorWithContext(null, t);
			cancel.markChanged();
		}
	}

	public final void dispose() {
		// closed is set before the plug-ins detach and the repository closes, so isClosed is
		// already true during both.
		closed = true;
		componentRegistry.detachAll();
		closeRepository();
	}

	public final boolean isLoading() {
		return loading;
	}

	public final boolean isBusy() {
		return loading || saving;
	}

	public final boolean isClosed() {
		return closed;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}

	/** Ready once opened and not loading (EditorScreen's loading icon). */
	public final boolean isReady() {
		return openResult == OpenResult.Opened && !loading;
	}

	public final Project getScene() {
		return this;
	}

	// ---- repository

	/**
	 * Opens (and creates when missing) the project's git repository. With readOnly the project is
	 * only read (the backup of a conversion).
	 */
	final boolean openRepository(boolean readOnly) {
		// Set even when opening fails below.
		this.readOnly = readOnly;
		try {
			// An existing manager is reused. closeRepository drops it, so the next call builds a
			// new one.
			if (versionManager == null) {
				versionManager = new GitVersionManager(this, new GitRepo(files.getDirectory()));
			}
			versionManager.open();
			return true;
		} catch (Throwable t) {
			// Any failure, Errors included, is logged and reported as false.
			Log.printStack(t);
			return false;
		}
	}

	final void closeRepository() {
		if (versionManager != null) {
			versionManager.close();
		}
		versionManager = null;
	}

	public final GitVersionManager getVersionManager() {
		return versionManager;
	}

	public final Versioning getVersioning() {
		return versioning;
	}

	public final Snapshots getSnapshots() {
		return snapshots;
	}

	public final ChangeTracker getChangeTracker() {
		return changeTracker;
	}

	/**
	 * Same tracker as getChangeTracker.
	 */
	public final ChangeTracker getStorage() {
		return changeTracker;
	}

	public final SaveSettings getSaveSettings() {
		return saveSettings;
	}

	public final GitVersionManager getReleaseState() {
		return versionManager;
	}

	// ---- files and versions

	public final ProjectFiles getFiles() {
		return files;
	}

	public final ProjectFiles getPaths() {
		return files;
	}

	public final File getDirectory() {
		return files.getDirectory();
	}

	public final Info getInfo() {
		return info;
	}

	public final Info getVersionInfo() {
		return info;
	}

	public final Project getProjectSettings() {
		return this;
	}

	/** New projects are written as JSON (ProjectFiles.isJsonFormat); that is the default format. */
	public final boolean usesDefaultFormat() {
		return files.isJsonFormat();
	}

	// ---- assets

	public final AssetRepository getAssetRepository() {
		return assetRepository;
	}

	/**
	 * getAssets through getSplineLibrary all hand out this same asset repository.
	 */
	public final AssetRepository getAssets() {
		return assetRepository;
	}

	public final AssetRepository getWorldModel() {
		return assetRepository;
	}

	public final AssetRepository getRepository() {
		return assetRepository;
	}

	public final AssetRepository getAssetStore() {
		return assetRepository;
	}

	public final AssetRepository getSplineLibrary() {
		return assetRepository;
	}

	public final com.ixledex.model.asset.MaterialLibrary getMaterialLibrary() {
		return assetRepository.getAssetManager().materials;
	}

	public final Project getBuildSettings() {
		return this;
	}

	public final String[] getPlatformNames() {
		return assetRepository.getPlatforms();
	}

	public final Platform getPlatform() {
		// A new Platform is made on each call from the repository's current platform name.
		return new Platform(assetRepository.getPlatform());
	}

	// ---- editor

	public final BonzaiEditor getApp() {
		return editor;
	}

	public final EditorSettings getEditorSettings() {
		return editorSettings;
	}

	public final EditorSettings getSettings() {
		return editorSettings;
	}

	public final UserProfile getUserProfile() {
		return userProfile;
	}

	public final EditorEventDispatcher getEventDispatcher() {
		return editor.getManipulators();
	}

	public final SelectionManager getSelectionManager() {
		return selectionManager;
	}

	// ---- scripting and plug-ins

	public final Scripting getScripting() {
		return scripting;
	}

	public final ComponentRegistry getComponentRegistry() {
		return componentRegistry;
	}

	public final ComponentRegistry getPluginManager() {
		return componentRegistry;
	}

	/**
	 * The class loader of the project's scripts and resources: the folders and jars of the script
	 * and resource class paths of the editor settings (separated by the path separator), made again
	 * when those paths change.
	 */
	public final synchronized ResourceClassLoader getClassLoader() {
		// The two joined paths form the cache key, and a null path takes part as the text "null".
		// With "lib/a.jar" and "res" and ':' as separator, the key is "lib/a.jar:res".
		String paths = editorSettings.getScriptClasspath() + File.pathSeparator + editorSettings.getResourceClasspath();
		if (classLoader == null || !paths.equals(classLoaderPaths)) {
			classLoaderPaths = paths;
			ResourceRoots roots = new ResourceRoots();
			addRoots(roots, editorSettings.getScriptClasspath());
			addRoots(roots, editorSettings.getResourceClasspath());
			// A new loader replaces the old one; the old loader is not closed here.
			classLoader = new ResourceClassLoader(roots);
		}
		return classLoader;
	}

	public final ResourceClassLoader getResourceLoader() {
		return getClassLoader();
	}

	/** A name a script gives (ScriptBehaviour.configure), as a path in the project's folder. */
	@Override
	public final String resolve(String name) {
		return new File(files.getDirectory(), name).getPath();
	}

	private void addRoots(ResourceRoots roots, String classpath) {
		if (classpath == null) {
			return;
		}
		// StringTokenizer skips empty entries, so "a::b" with ':' as separator gives two roots.
		// Each entry is trimmed, and relative ones are taken under the project folder: "scripts"
		// becomes the folder's scripts subfolder.
		StringTokenizer tokens = new StringTokenizer(classpath, File.pathSeparator);
		while (tokens.hasMoreTokens()) {
			File root = new File(tokens.nextToken().trim());
			if (!root.isAbsolute()) {
				root = new File(files.getDirectory(), root.getPath());
			}
			roots.addRoot(root);
		}
	}

	// ---- parts

	/** The world project version (the file's xml_version) and the project's id. */
	public static final class Info {
		/**
		 * 0 until something sets it.
		 */
		private int compatVersion;
		private String projectId;

		public final int getCompatVersion() {
			return compatVersion;
		}

		public final void setCompatVersion(int version) {
			this.compatVersion = version;
		}

		/**
		 * The xml-version accessors read and write the same field as the compat-version ones.
		 */
		public final int getXmlVersion() {
			return compatVersion;
		}

		public final void setXmlVersion(int version) {
			this.compatVersion = version;
		}

		public final String getProjectId() {
			return projectId;
		}

		public final void setProjectId(String projectId) {
			this.projectId = projectId;
		}
	}

	/** Whether the project has changes not saved yet (the "*" of the title). */
	public final class ChangeTracker {
		private volatile boolean dirty;

		public final void markDirty() {
			setDirty(true);
		}

		public final boolean isClean() {
			return !dirty;
		}

		/** After a save: the project is back to what is on disk. */
		public final void revert() {
			setDirty(false);
		}

		public final void reset() {
			setDirty(false);
		}

		/**
		 * The title of the editor shows a "*" while the active project has unsaved changes, once its
		 * repository is open (the user is read before).
		 */
		private void setDirty(boolean value) {
			// The title is refreshed only on a real change, only with the repository open, and
			// only for the active world.
			boolean changed = dirty != value;
			dirty = value;
			if (changed && versionManager != null && editor.getActiveWorld() == Project.this) {
				editor.getHistory().updateTitle();
			}
		}

		/** Commits every change of the project folder under the user's name and e-mail. */
		public final void commitAll() {
			if (versionManager != null) {
				// The commit needs an open repository, but the history event fires either way.
				versionManager.commitChanges(new PersonIdent(userProfile.getName(), userProfile.getEmail()), new Date());
			}
			editor.getManipulators().fireProjectStateChanged(EditorEventDispatcher.ProjectState.HistoryGraph);
		}
	}

	/** Undo and redo between versions, and the clearing of history and snapshots. */
	public final class Versioning {
		/** The project's edits are written into the folder first, so undo goes back from them. */
		public final void undo() {
			// undo and redo need an open repository, because the manager is used here without a
			// null check.
			save();
			Commit version = versionManager.findCurrentVersion();
			// When no current version is found, nothing is checked out; the save above still
			// happened.
			if (version != null) {
				versionManager.checkoutVersion(version);
			}
		}

		public final void redo() {
			Commit version = versionManager.findCurrentBranchVersion();
			if (version != null) {
				versionManager.checkoutVersion(version);
			}
		}

		public final void clearHistory() {
			versionManager.clearHistory();
		}

		public final void clearSnapshots() {
			versionManager.clearSnapshots();
		}

		/** The head version, or null before the first commit. */
		public final Head getHead() {
			// null both without a repository and before the first commit.
			Commit latest = versionManager == null ? null : versionManager.getLatestVersion();
			return latest == null ? null : new Head(latest);
		}

		/** Git writes through at once: nothing is pending when the project closes. */
		public final void sync() {
		}

		/** The version of the project format the repository holds (ProjectActions.convertProject). */
		public final int getState() {
			return CURRENT_VERSION;
		}
	}

	/** The head version of the repository, labelled for the title. */
	public final class Head {
		private final Commit commit;

		Head(Commit commit) {
			this.commit = commit;
		}

		public final RevisionLabel getLabel() {
			String name = versionManager.getVersionName(commit);
			// Falls back to the commit's own text when the manager gives no name.
			return new RevisionLabel(name != null ? name : commit.toString());
		}
	}

	/** The saved level states drawn over the edited level (EditModeScene); none is made yet. */
	public static final class Snapshots {
		private final com.ixledex.util.Array<app.SnapshotEntry> entries = new com.ixledex.util.Array<>();

		public final Iterable<app.SnapshotEntry> getEntries() {
			return entries;
		}
	}

	/** Whether uncommitted changes are deleted (history panel): kept in the editor settings. */
	public final class SaveSettings {
		public final boolean isDeleteUnsaved() {
			// The value read is the editor settings' dirty flag.
			return editorSettings.isDirty();
		}

		public final void setDeleteUnsaved(boolean deleteUnsaved) {
			editorSettings.setDirty(deleteUnsaved);
		}
	}

	/** Script classes given on the command line (-plugin=): components and attachable plug-ins. */
	public final class Scripting {
		private final com.ixledex.util.Array<Class<?>> registered = new com.ixledex.util.Array<>();

		@SuppressWarnings("unchecked")
		public final void register(Class<?> type) {
			// Attachable is checked first, so a class that is also an IComponent is registered
			// only as attachable.
			if (app.AttachableComponent.class.isAssignableFrom(type)) {
				componentRegistry.addAttachable((Class<? extends app.AttachableComponent>) type);
			} else if (IComponent.class.isAssignableFrom(type)) {
				componentRegistry.registerComponentType((Class<? extends IComponent>) type);
			} else {
				// Throws before the add below, so registered holds only classes that were
				// accepted.
				throw new IllegalArgumentException("Not a component or plug-in: " + type.getName());
			}
			registered.add(type);
		}

		/** Registers the classes the project opened before on this folder was given (undo, redo, restore). */
		public final void registerFrom(Project before) {
			// Each class goes through the same checks again and is also recorded on this project.
			for (Class<?> type : before.scripting.registered) {
				register(type);
			}
		}
	}

	/** Refreshes what shows the selection. */
	public final class SelectionManager {
		public final void refresh() {
			editor.getManipulators().fireProjectStateChanged(EditorEventDispatcher.ProjectState.LevelSceneGraph);
		}
	}

	/** The asset platform being built. */
	public static final class Platform {
		private final String name;

		Platform(String name) {
			this.name = name;
		}

		public final String getName() {
			return name;
		}
	}
}
