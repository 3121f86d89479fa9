/*
 * Screen that lists the editor's assets in a panel and lets a caller pick one through a callback.
 * Editor change events only edit the concurrent asset set and raise atomic dirty flags. `update()`
 * then consumes those flags in a fixed order: rebuild the set, rebuild or sync the folders, and
 * re-filter the list. `createPanel` must have run before any event that touches `panel`. A
 * non-null `selectionCallback` puts the panel in select mode, and the first pick or the closing of
 * the screen resolves that callback and clears it.
 */
package ixledex.editor.ui.screen.asset.browser;

import app.AppContext;
import app.BaseMotionAsset;
import app.AssetChangeListener.ChangeType;
import app.DefaultLoadable;
import app.MaterialAsset2;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.NamedPath;
import app.NamedValue;
import app.PostConstruct;
import app.SceneNode;
import app.Screen;
import app.ScreenPhase;
import app.ScreenStack;
import app.Subscribes;
import app.TextureAsset;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher.ProjectState;
import ixledex.editor.EditorEventDispatcher.ProjectStateListener;
import ixledex.editor.EditorEventDispatcher.UpdateListener;
import ixledex.editor.ui.screen.asset.AssetType;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.gallery.BrowserListener;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;
import com.ixledex.util.Sets;

import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asset Browser Screen.
 */
public final class AssetBrowserController implements Screen, UpdateListener, ProjectStateListener, Comparator<NamedPath> {
  private final AppContext host;
  private final BonzaiEditor editor;
  private final ScreenStack listener;
  private AssetBrowserPanel panel;
  private AssetFilter filter;
  /**
   * Raised when the project's assets change as a whole; `update()` then rebuilds the entire set.
   */
  private final AtomicBoolean assetsDirty = new AtomicBoolean();
  /**
   * Requests a cheap sync of folder nodes already added; ignored when `treeDirty` is raised in the
   * same pass.
   */
  private final AtomicBoolean foldersDirty = new AtomicBoolean();
  /**
   * Requests a full folder rebuild, used when removing an asset may leave a folder empty.
   */
  private final AtomicBoolean treeDirty = new AtomicBoolean();
  /**
   * Requests that the visible list be re-filtered and re-sorted.
   */
  private final AtomicBoolean listDirty = new AtomicBoolean();
  /**
   * Replaced wholesale by `rebuildAssetSet` rather than cleared, so code iterating the old set
   * keeps a complete snapshot.
   */
  private Set<NamedPath> assets = Sets.concurrent();
  /**
   * Non-null while a caller waits for a pick; `isSelecting()` tests exactly this.
   */
  private ValidCallback<NamedPath> selectionCallback;



  /**
   * Runs after construction, once `editor` is set, so the editor can deliver asset and project
   * events here.
   */
  @PostConstruct
  private void registerListeners() {
    editor.getManipulators().addUpdateListener(this);
    editor.getManipulators().addProjectListener(this);
  }

  /**
   * Rebuilds the panel on each `DefaultLoadable` event; the old panel is destroyed later through
   * the editor, not immediately.
   */
  @Subscribes(eventType = DefaultLoadable.class)
  public final void createPanel() {
    if( panel != null ) {
      editor.destroyLater(panel);
    }
    panel = WidgetLoader.loadWidget(editor, AssetBrowserPanel.class, false);
    panel.attach(this);
    // A double click (or Enter) on an item while selecting is the pick: it goes to the callback.
    panel.grid.setListener(new BrowserListener<NamedPath>() {
      @Override
      public void onSelectionChanged() {
        if( isSelecting() ) {
          selectAndNotify(getSelectedAsset());
        }
      }
    });
    // The new grid starts empty, so the next `update()` must fill it.
    listDirty.set(true);
  }

  @Override
  public final void destroy(IGLApi gl) {
    panel.destroy(gl);
  }

  /**
   * `getAndSet(false)` clears each flag atomically, so a flag raised by another thread after the
   * read survives until the next pass. The rebuild runs first because it raises `treeDirty` and
   * `listDirty`, which are then consumed in the same pass.
   */
  @Override
  public final void update() {
    if( assetsDirty.getAndSet(false) ) {
      rebuildAssetSet();
    }

    if( treeDirty.getAndSet(false) ) {
      // `initFolders` recreates the whole tree, which makes a pending sync redundant.
      foldersDirty.set(false); // abort any pending adds
      panel.initFolders();
    }

    if( foldersDirty.getAndSet(false) ) {
      // fast sync
      panel.syncFolders();
    }

    if( listDirty.getAndSet(false) ) {
      updateAssetList();
    }
  }

  /**
   * If a selection is pending, notifies the waiting
   * callback that nothing was selected.
   *
   * @return always false
   */
  @Override
  public final boolean canClose() {
    if( isSelecting() ) {
      // host has given us a NamedPath consumer
      // we should notify it that the UI has closed
      // before even selecting anything.
      notifySelection(null);
    }
    return false;
  }

  /**
   * Throws if no callback is pending. A null asset means the pick was cancelled and is reported
   * through `onInvalid`. Clearing the callback afterwards also leaves select mode, so a second
   * call would throw.
   */
  private void notifySelection(NamedPath selected) {
    if( selectionCallback==null ) {
      throw new IllegalStateException();
    }
    // notify host
    if( selected!=null ) {
      selectionCallback.onValid(selected);
    }
    else {
      selectionCallback.onInvalid();
    }
    setSelectionCallback(null);
  }

  @Override
  public final void onPhase(ScreenPhase phase) {
  }

  /**
   * Each typed handler funnels into `handleAssetUpdate`, since every asset kind here is a
   * `NamedPath`.
   */
  @Override
  public final void onModelUpdate(app.ModelAsset2 model, app.ModelAsset2 oldModel, ChangeType changeType) {
    handleAssetUpdate(model, oldModel, changeType);
  }

  @Override
  public final void onMotionUpdate(app.BaseMotionAsset motion, app.BaseMotionAsset oldMotion, ChangeType changeType) {
    handleAssetUpdate(motion, oldMotion, changeType);
  }

  @Override
  public final void onAnimGraphUpdate(app.NamedValue<AnimGraph> animGraph, app.NamedValue<AnimGraph> oldAnimGraph, ChangeType changeType) {
    handleAssetUpdate(animGraph, oldAnimGraph, changeType);
  }

  @Override
  public final void onMaterialGraphUpdate(app.MaterialAsset2 material, app.MaterialAsset2 oldMaterial, ChangeType changeType) {
    handleAssetUpdate(material, oldMaterial, changeType);

  }

  @Override
  public final void onMaterialUpdate(app.MaterialPlatformAsset material, app.MaterialPlatformAsset oldMaterial, ChangeType changeType) {
    handleAssetUpdate(material, oldMaterial, changeType);

  }

  @Override
  public final void onTextureUpdate(app.TextureAsset texture, TextureAsset oldTexture, ChangeType changeType) {
    handleAssetUpdate(texture, oldTexture, changeType);
  }

  @Override
  public final void onGameObjectUpdate(SceneNode asset, ChangeType changeType) {
    // Game objects have no previous instance, so the same node is passed as both new and old.
    handleAssetUpdate(asset, asset, changeType);
  }

  @Override
  public final void onProjectStateChanged(ProjectState projectState) {
    // Only the `Assets` state triggers a refresh, and that refresh is deferred to the next
    // `update()`.
    switch( projectState ) {
      case Assets:
        requestAssetRefresh();
        break;
      default:
        break;
    }
  }

  /**
   * Decides which dirty flags to raise. `Set.add` and `Set.remove` return true only when the set
   * changed, so adding a duplicate or removing an absent asset leaves the list untouched.
   */
  private void handleAssetUpdate(NamedPath asset, NamedPath oldAsset, ChangeType changeType) {
    // update the asset set and it's directory representation
    boolean list = false;
    boolean folders = false;

    switch( changeType ) {
      case add:
        list |= assets.add(asset);
        // only add to folders if the panel has created a node for it
        folders |= panel.getNodes().getAssetNode(asset) != null;
        break;

      case remove:
        list |= assets.remove(asset);
        // If no remaining asset path contains the removed path, its folder may now be empty, so
        // the whole tree is rebuilt.
        if( isInAssets(asset) ) {
          // still in assets list
        }
        else {
          treeDirty.set(true);
        }
        break;

      case move:
        // Removing the old entry and adding the new one are separate steps; the list is marked
        // dirty if either changed the set.
        list |= assets.remove(oldAsset); // does not replaces in a HashSet
        list |= assets.add(asset);
        // only add to folders if the panel has created a node for it
        folders |= panel.getNodes().getAssetNode(asset) != null;
        if( isInAssets(oldAsset) ) {
          // still in assets list
        }
        else {
          treeDirty.set(true);
        }
        break;

      case refresh:
        // A refresh changes neither the set nor the folders, so the panel redraws that single item
        // directly.
        panel.refresh(asset);
        break;

      default:
        break;
    }

    if( folders ) {
      foldersDirty.set(true);
    }

    if( list ) {
      listDirty.set(true);
    }
  }

  private void requestAssetRefresh() {
    assetsDirty.set(true);
  }

  /**
   * Gathers seven editor sources into a fresh set, where an asset returned by more than one source
   * is kept once. Both the folders and the list must then be rebuilt.
   */
  private void rebuildAssetSet() {
    Set<NamedPath> current;
    BonzaiEditor manipulators = editor;

    current = Sets.concurrent();
    current.addAll(manipulators.getModels());
    current.addAll(manipulators.getSplineItems(true));
    current.addAll(manipulators.getAnimGraphs());
    current.addAll(manipulators.getMaterialGraphs());
    current.addAll(manipulators.getMaterials());
    current.addAll(manipulators.getShaderAssets());
    current.addAll(manipulators.getAssetItems());
    assets = current;
    treeDirty.set(true);
    listDirty.set(true);
  }

  @Override
  public final int compare(NamedPath o1, NamedPath o2) {
    return compareAssets(o1, o2);
  }

  private int compareAssets(NamedPath o1, NamedPath o2) {
    // Case-insensitive on `getName4`; this is the order used when the list is sorted.
    return o1.getName4().compareToIgnoreCase(o2.getName4());
  }

  /**
   * Matches by substring: a removed asset at `chars/hero` counts as present while some asset's
   * path is `chars/hero/run`.
   */
  private boolean isInAssets(NamedPath a) {
    String path = a.getFilePath();
    for( NamedPath n : assets ) {
      if( n.getFilePath().contains(path) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Clears the tree selection and the panel filters, then shows only the given assets. The search
   * text starts as null and can be set later through `setFilterText`.
   */
  public final void selectAssets(final Array<? extends NamedPath> selected) {
    // deselect any folder
    panel.getTree().setSelectedNode(null);

    panel.clearFilters();
    setFilter(new AssetFilter(null) {
      @Override
      public final boolean accept(NamedPath asset) {
        if( !selected.contains(asset) ) {
          return false;
        }
        if( searchText==null ) {
          return true;
        }
        // The prefix test is case-sensitive, unlike the sort order.
        return asset.getName4().startsWith(searchText);
      }
    });
  }

  /**
   * The panel receives the same flags so its controls show the active filter. Game objects and
   * non-assets are rejected whatever the flags are. An asset whose type passes is then tested
   * against the search prefix.
   */
  public final void applyFilters(final String searchText, final boolean enableModel, final boolean enableMotion, final boolean enableRetarget, final boolean enableAnimGraph, final boolean enableMaterialGraph, final boolean enableMaterial, final boolean enableTexture, final boolean enableGameObjectBanks) {
    panel.setFilters(searchText, enableModel, enableMotion, enableRetarget, enableAnimGraph, enableMaterialGraph, enableMaterial, enableTexture, enableGameObjectBanks);
    setFilter(new AssetFilter(searchText) {
      @Override
      public final boolean accept(NamedPath asset) {
        switch( AssetType.typeOf(editor, asset) ) {
          case Model:            if( !enableModel )              return false; break;
          case MotionAsset:      if( !enableMotion )             return false; break;
          case MotionRetarget:   if( !enableRetarget )           return false; break;
          case AnimGraph:        if( !enableAnimGraph )          return false; break;
          case Material:         if( !enableMaterial )           return false; break;
          case MaterialGraph:    if( !enableMaterialGraph )      return false; break;
          case Texture:          if( !enableTexture )            return false; break;
          case GameObject:                                       return false;
          case GameObjectBank:  if( !enableGameObjectBanks )    return false; break;
          case NotAnAsset:                                       return false;
        }
        if( searchText==null ) {
          return true;
        }
        return asset.getName4().startsWith(searchText);
      }
    });
  }

  /**
   * Does nothing until a filter exists. Otherwise it edits the current filter in place, so the
   * type flags are kept.
   */
  final void setFilterText(String searchText) {
    if( filter == null ) {
      return;
    }
    filter.searchText = searchText;
    listDirty.set(true);
  }

  private void setFilter(AssetFilter filter) {
    this.filter = filter;
    listDirty.set(true);
  }

  /**
   * With no filter, every asset is shown. The result is sorted with `compare` and handed to the
   * panel together with the current search text for display.
   */
  private synchronized void updateAssetList() {
    final Array array = new Array();

    if( filter != null ) {
      for( NamedPath asset : assets ) {
        if( filter.accept(asset) ) {
          array.add(asset);
        }
      }
    }
    else {
      array.addAll(assets);
    }

    array.sort(this);

    panel.setAssets(array, filter != null ? filter.searchText : null);
  }

  public final NamedPath getSelectedAsset() {
    return panel.getSelectedAsset();
  }

  final boolean hasSelection() {
    return panel.isGalleryView();
  }

  /**
   * Setting a callback switches the panel into select mode; null switches it back.
   */
  public final void setSelectionCallback(ValidCallback <NamedPath> selectionCallback) {
    this.selectionCallback = selectionCallback;
    panel.setSelectMode(selectionCallback != null);
  }

  final boolean isSelecting() {

    return selectionCallback != null;
  }

  /**
   * The callback is notified before the screen is popped from the stack, so the caller gets the
   * pick while this screen is still on the stack.
   */
  private void selectAndNotify(NamedPath asset) {
    notifySelection(asset);
    listener.popScreen(this);
  }

  /**
   * `searchText` is mutable and package-private so `setFilterText` can change it in place; null
   * means no text constraint.
   */
  static abstract class AssetFilter {
    String searchText;

    AssetFilter(String searchText) {
      this.searchText = searchText;
    }

    protected abstract boolean accept(NamedPath asset);
  }

  private AssetBrowserController(AppContext host, BonzaiEditor editor, ScreenStack listener) {
    super();
    this.host = host;
    this.editor = editor;
    this.listener = listener;
  }

  @Override
  public final AppContext getContext() {
    return host;
  }

  public final BonzaiEditor getEditor() {
    return editor;
  }

  private AssetBrowserPanel getPanel() {
    return panel;
  }

  /**
   * Returns the live set, which `FolderTree` iterates. After a rebuild this method returns a
   * different object.
   */
  public final Set<NamedPath> getAssets() {
    return assets;
  }

  @Override
  public final Widget getWidget() {
    return panel;
  }
}
