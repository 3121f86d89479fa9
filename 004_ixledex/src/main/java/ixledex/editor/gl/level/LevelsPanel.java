/*
 * Panel that holds the level selector, the active level's name field and its game object tree, and
 * keeps them in sync with editor events. widgetAutoInit runs at bind time; it wires the selector,
 * renamer and tree listener and takes the tree's popup. init then attaches that popup, fills the
 * views and subscribes to language, asset and project state changes. onGameObjectUpdate refreshes
 * only the affected part of the tree. onSelectionChanged turns the tree selection into a set of
 * visible scene nodes and hands it to the editor screen.
 */
package ixledex.editor.gl.level;

import app.AppContext;
import app.BaseMotionAsset;
import app.AssetChangeListener;
import app.Bound;
import app.Lazy;
import app.LangListener;
import app.MaterialAsset2;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.NamedValue;
import app.RetargetInfo;
import app.SceneGraph;
import app.SceneNode;
import app.TextureAsset;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.gl.level.popup.LevelsPopup;
import ixledex.editor.ui.screen.editor.EditorScreen;
import ixledex.tool.ui.widget.NameWidget;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.model.ModelInstance;
import com.ixledex.shader.Shader;
import com.ixledex.spline.Spline;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.ui.widget.TreeListener;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.HashSet;
import java.util.Set;

/**
 * Panel listing the project's levels and the active level's game objects.
 */
@Lazy
@WidgetXml("/ixledex/editor/gl/level/levels-panel.ui.xml")
public class LevelsPanel extends Panel 
    implements LangListener, EditorEventDispatcher.UpdateListener, EditorEventDispatcher.ProjectStateListener, TreeListener<Object> {

    @Bound
    private AppContext levelService;

    @Bound
    private BonzaiEditor editor;

    @Bound
    private EditorScreen editorScreen;

    /** The levels combo box. */
    @BindToName("level-levels")
    private ComboBox<SceneGraph> levelSelector;

    /** The active level name widget. */
    @BindToName("level-name")
    private NameWidget levelNameWidget;

    /** The assigned scroll for all game objects of the active level. */
    @BindToName("level-gameobjectsp")
    private ScrollPane levelsScroll;

    /** The active level's all game objects tree. */
    @BindToName("level-gameobjects")
    LevelTree levelTree;

    /** Levels popup. */
    @BindToName("level-menu")
    private LevelsPopup levelsMenu;

    /** All game objects tree popup. */
    private LevelPopup levelPopup;

    /**
     * Initializes the popups and level views and registers the listeners.
     */
    public void init() {
        // levelPopup is set in widgetAutoInit, so binding must be done before init.
        levelsMenu.init(editor);
        levelPopup.attach(editor, this);

        // The level list is filled first, so updateSelectedLevel can select the active level among
        // its entries.
        updateLevelList();
        updateSelectedLevel();

        // Listen to language, asset and project state changes.
        levelService.getMenu().addListener(this);
        // Asset and project state changes arrive through the editor's manipulators, which call
        // this panel's UpdateListener and ProjectStateListener methods.
        editor.getManipulators().addUpdateListener(this);
        editor.getManipulators().addProjectListener(this);
    }

    /**
     * Asset updates other than game object updates do not change the level tree and are ignored.
     */
    @Override
    public void onModelUpdate(ModelAsset2 assetModel, ModelAsset2 oldModel, AssetChangeListener.ChangeType changeType) { }

    @Override
    public void onMotionUpdate(BaseMotionAsset motionAsset, BaseMotionAsset oldAnimation, AssetChangeListener.ChangeType changeType) { }

    @Override
    public void onAnimGraphUpdate(NamedValue<AnimGraph> animGraph, NamedValue<AnimGraph> oldAnimGraph, AssetChangeListener.ChangeType changeType) { }

    @Override
    public void onMaterialGraphUpdate(MaterialAsset2 materialAsset, MaterialAsset2 oldMaterialGraph, AssetChangeListener.ChangeType changeType) { }

    @Override
    public void onMaterialUpdate(MaterialPlatformAsset materialAsset, MaterialPlatformAsset oldMaterial, AssetChangeListener.ChangeType changeType) { }

    @Override
    public void onRetargetInfoUpdate(NamedValue<RetargetInfo> retargetInfo, NamedValue<RetargetInfo> oldRetargetInfo, AssetChangeListener.ChangeType changeType) { }

    @Override
    public void onTextureUpdate(TextureAsset textureAsset, TextureAsset oldTexture, AssetChangeListener.ChangeType changeType) { }

    @Override
    public void onShaderUpdate(NamedValue<Shader> shader, NamedValue<Shader> oldShader, AssetChangeListener.ChangeType changeType) { }

    @Override
    public void onSplineUpdate(NamedValue<Spline> spline, NamedValue<Spline> oldSpline, AssetChangeListener.ChangeType changeType) { }

    @Override
    public void onGameObjectUpdate(SceneNode gameObject, AssetChangeListener.ChangeType changeType) {
        // Game objects of the bank are skipped: they are not in the level tree.
        if (editor.getHistory().isInScene(gameObject)) {
            return;
        }

        // Change types not listed here leave the tree as it is.
        switch (changeType) {
            case add:
            case remove: {
                // Adding or removing changes the parent's children, so the parent's subtree is
                // rebuilt; a null parent rebuilds the whole tree.
                levelTree.refreshGameObject(gameObject.getParentNode());
                break;
            } case refresh: {
                levelTree.refreshGameObject(gameObject);
                break;
            } case move: {
                // A move can change a node's parent, so the whole tree is rebuilt.
                levelTree.refresh();
                break;
            }
        }
    }

    @Override
    public void onProjectStateChanged(EditorEventDispatcher.ProjectState projectState) {
        // Other project states are ignored.
        switch (projectState) {
            case Levels:
                updateLevelList();
                break;
            case Level:
                updateSelectedLevel();
                break;
        }
    }

    /**
     * Updates {@link #levelSelector} and levels panel enabled state.
     */
    private void updateLevelList() {
        // Without an active world, the selector is emptied and the panel is disabled.
        boolean editable = editor.getActiveWorld() != null;
        SceneGraph[] values = editable ? editor.getEntries() : null;
        levelSelector.setElements(values);

        setEnabled(editable);
    }

    /**
     * Updates {@link #levelNameWidget} and levels tree for the active selected level.
     */
    private void updateSelectedLevel() {
        LevelModeController ctrl;
        // With no level controller, level is null, so the name widget is disabled and the tree is
        // built with no level.
        SceneGraph level = (ctrl = editor.getLevel()) != null ? ctrl.getLevel() : null;
        boolean editable = level != null;
        levelNameWidget.initName();
        levelNameWidget.setEnabled(editable);

        // Update level selection.
        levelSelector.setSelectedElement(level);

        // Update all game objects tree and user data.
        levelTree.init(editor, level, null);
        // The scroll pane is handed over after each rebuild, so single selections can scroll into
        // view.
        levelTree.setScrollPane(levelsScroll);
    }

    /**
     * Highlights the given game object in the game objects tree.
     * 
     * @param gameObject The gameObject to select.
     */
    public final void selectGameObject(SceneNode gameObject) {
        levelTree.selectGameObject(gameObject);
    }

    /**
     * Selects the given game objects in the game objects tree.
     * 
     * @param gameObjects The game objects to select.
     */
    public final void selectGameObjects(Array<SceneNode> gameObjects) {
        levelTree.selectGameObjects(gameObjects);
    }

    @Override
    public void onLangChanged() {
        // Language changes rerun updateSelectedLevel, which rebuilds the name widget and the tree.
        updateSelectedLevel();
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        // The popup comes from the tree widget and is cast to LevelPopup; init attaches it later.
        levelPopup = (LevelPopup) levelTree.getMenuPopup();
        levelTree.addTreeListener(this);

        // Switch the active level on user selection.
        levelSelector.addChangeListener(event -> {
            // Acts only while the selector reports isValueAdjusting, so selector changes that
            // don't report adjusting never call setLevel.
            if (levelSelector.isValueAdjusting()) {
                SceneGraph level = levelSelector.getSelectedElement();
                editor.setLevel(level);
            }
        });

        levelNameWidget.setRenamer(new NameWidget.Renamer() {
            @Override
            public final String getName() {
                LevelModeController ctrl = editor.getLevel();
                // With no controller there is no active level, so the renamer has no name.
                return ctrl != null ? ctrl.getLevel().getName() : null;
            }

            @Override
            public final String getPrefix() {
                return null;
            }

            @Override
            public final boolean isNameAvailable(String name) {
                // Any level whose name exactly equals the candidate makes the name unavailable,
                // the current level included.
                SceneGraph[] levels = editor.getEntries();
                for (int i = 0, n = levels.length; i < n; i++) {
                    if (levels[i].getName().equals(name)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public final void rename(String name) {
                // The rename targets the selector's level and goes through the history.
                editor.getHistory().renameScene(levelSelector.getSelectedElement(), name);
            }
        });
    }

    @Override
    public boolean onNodeAction(Tree<Object> node, Widget widget) {
        boolean consumed = false;

        Object obj = node.get();
        // Model instance nodes show the right panels and consume the action; all other nodes leave
        // it unconsumed.
        if (obj instanceof ModelInstance) {
            // Show the right panels for a model instance node.
            editorScreen.setRightPanelsVisible(true);
            consumed = true;
        }

        return consumed;
    }

    @Override
    public void onSelectionChanged() {
        // The set removes duplicates when a node is picked both directly and through a selected
        // model; hidden game objects are skipped either way.
        Set<SceneNode> gameObjects = new HashSet<>();
        SceneGraph level = levelTree.getLevelAsset();
        for (Tree<Object> node : levelTree.getSelection()) {
            Object obj = node.get();
            if (obj instanceof SceneNode) {
                SceneNode gameObject = (SceneNode) obj;
                if (gameObject.getGameObject().isVisible()) {
                    gameObjects.add(gameObject);
                }
            } else if (obj instanceof ModelAsset2) {
                // A selected model stands for every scene node in the level that references it.
                ModelAsset2 model = (ModelAsset2) obj;
                for (SceneNode gameObject : level.getReferencing(model)) {
                    if (gameObject.getGameObject().isVisible()) {
                        gameObjects.add(gameObject);
                    }
                }
            }
        }

        Array<SceneNode> gameObjectsArray = new Array<>();
        gameObjectsArray.addAll(gameObjects);
        // Hands the collected nodes to the base state in HashSet iteration order rather than tree
        // order, then calls selectObject with null.
        editorScreen.getBaseState().selectObjects(gameObjectsArray);
        editorScreen.selectObject(null, false);
    }

    /**
     * Collects the visible game objects of the current selection, including those referencing selected models.
     * 
     * @return The selected nodes, never null.
     */
    private Array<SceneNode> collectSelectedGameObjects() {
        // Gathers the same nodes by the same rules as onSelectionChanged, but returns them instead
        // of passing them on.
        Set<SceneNode> gameObjects = new HashSet<>();
        SceneGraph level = levelTree.getLevelAsset();
        for (Tree<Object> node : levelTree.getSelection()) {
            Object obj = node.get();
            if (obj instanceof SceneNode) {
                SceneNode gameObject = (SceneNode) obj;
                if (gameObject.getGameObject().isVisible()) {
                    gameObjects.add(gameObject);
                }
            } else if (obj instanceof ModelAsset2) {
                ModelAsset2 model = (ModelAsset2) obj;
                for (SceneNode gameObject : level.getReferencing(model)) {
                    if (gameObject.getGameObject().isVisible()) {
                        gameObjects.add(gameObject);
                    }
                }
            }
        }

        Array<SceneNode> gameObjectsArray = new Array<>();
        gameObjectsArray.addAll(gameObjects);
        return gameObjectsArray;
    }
}
