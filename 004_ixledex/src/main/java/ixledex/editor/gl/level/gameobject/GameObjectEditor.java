/*
 * Inspector panel for one scene node: it edits the node's name, its prototype ("extend"), its
 * local transform, its active-flag override and its list of components. setGameObject is the entry
 * point and refreshes every section from the node; listener callbacks from the editor session then
 * refresh single sections as the project, level mode or node changes. Each edit is wrapped in
 * beforeChange, which opens a step on the current history handle, and afterChange, which either
 * detaches children through the history (when inBank) or enables the sync label. In run mode the
 * transform is read from the runtime GameObject on each update instead of from the recorded node.
 */
package ixledex.editor.gl.level.gameobject;

import app.AppContext;
import app.Bound;
import app.ComponentDescriptor;
import app.MaterialAsset2;
import app.MaterialPlatformAsset;
import app.ModelAsset2;
import app.NamedValue;
import app.PostConstruct;
import app.ProjectPanels;
import app.RetargetInfo;
import app.SceneGraph;
import app.SceneNode;
import app.ScriptBehaviour;
import app.Service;
import app.Strings;
import app.TextureAsset;
import app.BaseMotionAsset;
import app.Translatable;
import app.ValidCallback;

import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorSettings;
import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.gl.level.component.ComponentFieldUtil;
import ixledex.editor.gl.level.component.ComponentPanel;
import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.gl.versioning.history.SaveGuard;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.editor.EditorScreen;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.ui.widget.NameWidget;
import ixledex.tool.ui.widget.TransformField;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.font.Anchor;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.AnimationComponent;
import com.ixledex.gamekit.component.CameraComponent;
import com.ixledex.gamekit.component.CharacterControllerComponent;
import com.ixledex.gamekit.component.CollisionShapeComponent;
import com.ixledex.gamekit.component.DefaultPipelineComponent;
import com.ixledex.gamekit.component.DeferredPipelineComponent;
import com.ixledex.gamekit.component.Dof6ConstraintComponent;
import com.ixledex.gamekit.component.HingeConstraintComponent;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.gamekit.component.IConstraintComponent;
import com.ixledex.gamekit.component.ModelComponent;
import com.ixledex.gamekit.component.OmniLightComponent;
import com.ixledex.gamekit.component.RigidBodyComponent;
import com.ixledex.gamekit.component.ScriptComponent;
import com.ixledex.gamekit.component.ShadowPipelineComponent;
import com.ixledex.gamekit.component.UiComponent;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ActionListener;
import com.ixledex.math.Point;
import com.ixledex.math.Transform;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.shader.Shader;
import com.ixledex.spline.Spline;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.HashSet;
import java.util.Set;

@Service
@WidgetXml("/ixledex/editor/gl/level/gameobject/gameobject-editor.ui.xml")
public class GameObjectEditor extends Panel implements EditorEventDispatcher.UpdateListener, EditorEventDispatcher.ProjectStateListener, EditorEventDispatcher.SettingsListener, ChangeListener2, IDestroyable {

    @Bound
    private AppContext overlayHost;

    @Bound
    private BonzaiEditor editorSession;

    @Bound
    private ProjectPanels assetSelector;

    @Bound
    private EditorScreen levelHost;

    /**
     * History handle for the current selection. setGameObject replaces it, beforeChange calls
     * begin on it, and rename passes it to the history.
     */
    private SaveGuard changeHistory;
    /**
     * Node being edited, or null when nothing is selected. It is package-private so the inner menu
     * classes can read it at click time.
     */
    SceneNode gameObject;
    /**
     * True when the editor history reports the node through isInScene. It selects how afterChange
     * propagates edits, how names are validated, whether extending is allowed and whether
     * component changes are applied to every scene-graph entry.
     */
    private boolean inBank;

    /* Name */
    @BindToName("gameobject-name")
    private NameWidget nameWidget;

    /* Extension */
    @BindToName("gameobject-extendlabel")
    private Label extendLabel;
    @BindToName("gameobject-extendrevert")
    private Menu extendRevertMenu;
    @BindToName("gameobject-extend")
    private TextField extendField;
    @BindToName("gameobject-extendselect")
    private Label extendSelectLabel;

    /* Transform */
    @BindToName("gameobject-ttoogle")
    private PanelToogle transformToggle;
    @BindToName("gameobject-stoogle")
    private PanelToogle stateToggle;
    @BindToName("gameobject-t")
    private TransformField transformField;
    @BindToName("gameobject-sclinfo")
    private Label scaleInfoLabel;

    /* Components */
    @BindToName("gameobject-components")
    private Panel componentsPanel;
    @BindToName("gameobject-add")
    private Label addLabel;
    @BindToName("gameobject-sync")
    private Label syncLabel;

    /**
     * Built in widgetAutoInit rather than bound from XML. refreshFontAndMenu enables it only when
     * the node has a prototype.
     */
    private Menu transformMenu;


    /**
     * Created here, not bound from XML. The RevertableField built in widgetAutoInit places it in
     * the states panel and listens to it.
     */
    final CheckButton activeCheck = new CheckButton();


    @PostConstruct
    private void registerListeners() {
        this.editorSession.getManipulators().addSettingsListener(this);
        this.editorSession.getManipulators().addProjectListener(this);
        this.editorSession.getManipulators().addUpdateListener(this);
    }

    /**
     * Returns at once when the same reference is passed again. To re-apply the current node, the
     * field must first be set to null, as widgetAutoInit does.
     */
    public void setGameObject(SceneNode gameObject) {
        if (this.gameObject != gameObject) {
            this.gameObject = gameObject;
            // inBank and the history handle are computed once for each new selection. A null node
            // gives inBank false.
            this.inBank = gameObject != null && this.editorSession.getHistory().isInScene(gameObject);
            this.changeHistory = this.editorSession.newHistoryHandle();

            // The name, extend fields and transform are refreshed before the components are
            // rebuilt. refreshVisibility then refreshes the transform a second time for the
            // current level mode.
            nameWidget.initName();
            refreshExtendFields();
            refreshTransform();
            if (this.gameObject != null) {
                this.activeCheck.setSelected(this.gameObject.isActive());
            } else {
                this.activeCheck.setSelected(false);
            }
            rebuildComponents();
            refreshVisibility();

            // This must come after refreshTransform, because it reads the Transform that
            // refreshTransform has just filled. The hint is shown only when that transform has
            // scale and the node has a CollisionShapeComponent descriptor.
            boolean showScaleInfo = false;
            if (this.gameObject != null) {
                Transform transform = this.transformField.getTransform();
                showScaleInfo = transform != null && transform.hasScale() && this.gameObject.findDescriptorByType(CollisionShapeComponent.class) != null;
            }
            this.scaleInfoLabel.setVisible(showScaleInfo);
        }
    }

    public SceneNode getGameObjectAsset() {
        return this.gameObject;
    }

    private LevelModeController getEditorLevel() {
        return this.editorSession.getCurrentLevel();
    }

    /**
     * Only run mode counts. In simulate mode transforms are still read from and written to the
     * recorded node.
     */
    private boolean isRunning() {
        LevelModeController levelController = this.editorSession.getCurrentLevel();
        return levelController != null && levelController.getMode() == LevelModeController.Mode.run;
    }

    /**
     * Called on each editor update. It copies the runtime transform into the field only while a
     * node is selected and the level is in run mode.
     */
    public final void update() {

        if (this.gameObject == null || !isRunning()) {
            return;
        }
        refreshTransform();
    }

    /**
     * Events for any other node are ignored. For the edited node, the transform field is refreshed
     * and every component panel re-syncs its collision data before afterChange propagates the
     * edit.
     */
    public void onTransformChange(SceneNode gameObject) {
        if (this.gameObject != gameObject) {
            /* Ignore */
            return;
        }

        refreshTransform();

        /* Sync collision */
        for (int i = 0; i < this.componentsPanel.getNumWidgets(); i++) {
            PanelToogle toogle = (PanelToogle) this.componentsPanel.getWidget(i);
            ComponentPanel componentPanel = (ComponentPanel) toogle.getContent();
            componentPanel.syncCollision();
        }

        afterChange();
    }

    /**
     * Asks each component panel to re-sync its collision data, using the same toggle/panel walk as
     * onTransformChange.
     */
    private void syncAllComponents() {
        for (int i = 0; i < this.componentsPanel.getNumWidgets(); i++) {
            PanelToogle toogle = (PanelToogle) this.componentsPanel.getWidget(i);
            ComponentPanel componentPanel = (ComponentPanel) toogle.getContent();
            componentPanel.syncCollision();
        }
    }

    /* ----------------------------------------------------------- */
    /* Property Revert */
    /* ----------------------------------------------------------- */

    private void applyComponentSet(ComponentPanel componentPanel, ComponentDescriptor componentField) {
        // When the descriptor reports no unset inherited properties, this returns before opening a
        // history step, so nothing is recorded.
        if (!componentField.hasUnsetInheritedProperties()) {
            /* Has no overrides */
            return;
        }

        this.beforeChange();
        // Collects only the properties whose override was actually reset. For example, with
        // properties mass and friction where only mass was overridden, the set is {mass}, and the
        // panel refreshes just that field.
        HashSet<String> modifiedProperties = new HashSet<>();
        String[] propertyNames = componentField.getPropertyNames();
        for (String propertyName : propertyNames) {
            boolean changed = this.gameObject.resetOverride(componentField, propertyName);
            if (changed) {
                modifiedProperties.add(propertyName);
            }
        }
        componentPanel.onExternalSet(modifiedProperties);
        this.afterChange();
    }


    /* ----------------------------------------------------------- */
    /* Change */
    /* ----------------------------------------------------------- */

    @Override
    public void beforeChange() {
        // Opens a history step on the handle created for the current selection. Every edit path
        // calls this before it mutates the node.
        this.changeHistory.begin();
    }

    @Override
    public void afterChange() {
        if (this.inBank) {
            this.editorSession.getHistory().detachChildren(this.gameObject);
        } else {
            /* Activate sync */
            this.syncLabel.setEnabled(true);
        }
    }

    @Override
    public void onProjectStateChanged(EditorEventDispatcher.ProjectState state) {
        // Only three states are handled, and all others fall through. GameObjectComponents
        // rebuilds the add-component popup so plugin types are re-read. LevelMode updates the sync
        // label and transform. LevelSceneGraph lets each component panel react to the sandbox
        // change.
        switch (state) {
            case GameObjectComponents:
                this.refreshComponentMenu();
                break;
            case LevelMode:
                /* Refresh sync button */
                this.refreshVisibility();
                break;
            case LevelSceneGraph:
                for (int i = 0; i < this.componentsPanel.getNumWidgets(); i++) {
                    PanelToogle toogle = (PanelToogle) this.componentsPanel.getWidget(i);
                    ComponentPanel componentPanel = (ComponentPanel) toogle.getContent();
                    componentPanel.updateOnSandboxChange();
                }
                break;
        }
    }

    /**
     * The sync label is visible only for a selected level node (not inBank) while the level is
     * simulating or running. The single & still yields the right boolean, because all operands are
     * plain booleans.
     */
    private void refreshVisibility() {
        LevelModeController levelController = this.editorSession.getCurrentLevel();
        LevelModeController.Mode mode = levelController != null ? levelController.getMode() : null;
        boolean simulateState = mode == LevelModeController.Mode.simulate || mode == LevelModeController.Mode.run;

        boolean hasNoGameObject = this.gameObject == null;
        this.syncLabel.setVisible(!hasNoGameObject && !this.inBank & simulateState);

        // A mode change switches the transform source between runtime and recorded, so the field
        // is reloaded here.
        refreshTransform();
    }

    @Override
    public void onSettingsStateChanged(EditorEventDispatcher.SettingsState state) {
        // Only rotation-mode changes are applied. They are skipped when the session has no world
        // model.
        if (state == EditorEventDispatcher.SettingsState.RotationMode) {
            EditorSettings editorSettings = this.editorSession.getWorldModel();
            if (editorSettings != null) {
                this.transformField.setMode(editorSettings.getRotationMode());
            }
        }
    }

    /**
     * These asset-change notifications are part of the listener interface but do not affect this
     * panel.
     */
    @Override
    public void onModelUpdate(ModelAsset2 oldModel, ModelAsset2 newModel, app.AssetChangeListener.ChangeType type) {
        /* Ignore */
    }

    @Override
    public void onMotionUpdate(BaseMotionAsset oldMotion, BaseMotionAsset newMotion, app.AssetChangeListener.ChangeType type) {
        /* Ignore */
    }

    @Override
    public void onAnimGraphUpdate(NamedValue<AnimGraph> oldAnimGraph, NamedValue<AnimGraph> newAnimGraph, app.AssetChangeListener.ChangeType type) {
        /* Ignore */
    }

    @Override
    public void onMaterialGraphUpdate(MaterialAsset2 oldMaterialGraph, MaterialAsset2 newMaterialGraph, app.AssetChangeListener.ChangeType type) {
        /* Ignore */
    }

    @Override
    public void onMaterialUpdate(MaterialPlatformAsset oldMaterial, MaterialPlatformAsset newMaterial, app.AssetChangeListener.ChangeType type) {
        /* Ignore */
    }

    @Override
    public void onRetargetInfoUpdate(NamedValue<RetargetInfo> oldRetargetInfo, NamedValue<RetargetInfo> newRetargetInfo, app.AssetChangeListener.ChangeType type) {
        /* Ignore */
    }

    @Override
    public void onTextureUpdate(TextureAsset oldTexture, TextureAsset newTexture, app.AssetChangeListener.ChangeType type) {
        /* Ignore */
    }

    @Override
    public void onShaderUpdate(NamedValue<Shader> oldShader, NamedValue<Shader> newShader, app.AssetChangeListener.ChangeType type) {
        /* Ignore */
    }

    @Override
    public void onSplineUpdate(NamedValue<Spline> oldSpline, NamedValue<Spline> newSpline, app.AssetChangeListener.ChangeType type) {
        /* Ignore */
    }

    @Override
    public void onGameObjectUpdate(SceneNode gameObject, app.AssetChangeListener.ChangeType type) {
        /* Only handle the edited game object */
        if (this.gameObject != gameObject) {
            return;
        }

        switch (type) {
            case move:
                /* update name */
                this.refreshName();
                break;
            case refresh:
                /* Update components */
                refreshExtendFields();
                rebuildComponents();
                break;
            case remove:
                /* Clear selection */
                this.assetSelector.inspectGameObject((SceneNode) null, false);

                /* Clear editor panel */
                this.levelHost.getActiveState().clearSelection();
                break;
        }
    }


    /* ----------------------------------------------------------- */
    /* Initialization */
    /* ----------------------------------------------------------- */

    @BindAutoInit
    public final void widgetAutoInit() {

        // Binds the panel's widgets to itself before the handlers below are attached to them.
        this.bindTo(this);

        /* Extension */
        this.extendLabel.setTextObject(EditorText.extend);

        /* Transform */
        this.transformToggle.setTitle(Strings.transform);
        this.stateToggle.setTitle(EditorText.states);

        this.syncLabel.setTextObject(EditorText.syncGameObject);

        this.extendRevertMenu.setTextObject(EditorText.revertToDefault);


        this.scaleInfoLabel.setTextObject(EditorText.sclIgnoredByPhysic);
        this.scaleInfoLabel.setVisible(false);

        /* Init */

        this.extendRevertMenu.addActionListener(event -> {
            beforeChange();
            editorSession.getHistory().refreshGameObject(gameObject);
            afterChange();
        });

        this.syncLabel.setVisible(false);

        /* ----------------------------------------------------------- */
        /* Transform */
        /* ----------------------------------------------------------- */

        this.transformField.setTransform(new Transform());

        this.transformMenu = new Menu();
        this.transformMenu.setTextObject(EditorText.revertToDefault);
        // Clears the node's local transform by setting it to null. afterChange runs only for bank
        // nodes, so for a level node this revert does not enable the sync label.
        this.transformMenu.addActionListener(event -> {
            beforeChange();

            /* Reset transform */
            gameObject.setLocalTransform(null);
            refreshTransform();

            if (inBank) {
                afterChange();
            }
        });

        MenuPopup transformPopup = new MenuPopup();
        transformPopup.add(this.transformMenu);
        this.transformToggle.setTitleMenuPopup(transformPopup);

        /* States */
        Panel revertPanel = (Panel) this.stateToggle.getContent();

        // Adapts the active flag to a revertable field. isDefault is true when no node is selected
        // or the node inherits its active state. revert removes the override and then shows the
        // resolved value. commit stores the checkbox state as an override. isModified is true only
        // while a node exists and the checkbox value is adjusting.
        RevertableField revertable = new RevertableField(new RevertableField.Revertable(this) {

            @Override
            public final Translatable getTitle() {
                return EditorText.active;
            }

            @Override
            public final boolean isDefault() {
                return gameObject == null || gameObject.inheritsActive();
            }

            @Override
            public final void revert() {
                /* Remove override from node */
                gameObject.setActiveOverride((Boolean) null);

                /* Set default value from asset */
                activeCheck.setSelected(gameObject.isActive());
            }

            @Override
            public final void commit() {
                /* Set override on node */
                gameObject.setActiveOverride(activeCheck.isSelected());
            }

            @Override
            public final boolean isModified() {
                return gameObject != null && activeCheck.isValueAdjusting();
            }
        }, this.activeCheck);
        // The check's change listener is routed through the RevertableField, so user toggles go
        // through its commit logic. gridY 0 puts the row first in the states panel.
        this.activeCheck.addChangeListener(revertable.changeListener);
        revertable.getConstraint().gridY = 0;


        revertPanel.add(revertable);

        /* Menu */
        Menu revertMenu = new Menu();
        revertMenu.setTextObject(EditorText.revertToDefault);
        // The states title menu reverts through the same RevertableField, so it behaves like
        // reverting from the row itself.
        revertMenu.addActionListener(event -> revertable.revertToDefault());

        MenuPopup revertPopup = new MenuPopup();
        revertPopup.add(revertMenu);
        this.stateToggle.setTitleMenuPopup(revertPopup);

        /* Create renamer */
        this.nameWidget.setRenamer(new NameWidget.Renamer() {
            @Override
            public final String getName() {
                return gameObject != null ? gameObject.getName2() : null;
            }

            @Override
            public final String getPrefix() {
                return null;
            }

            @Override
            public final boolean isNameAvailable(String newName) {
                // Bank nodes are checked with the bank naming rule. Level nodes must pass the
                // level's name check and also differ from the current name, so renaming "Door" to
                // "Door" is rejected for a level node.
                if (inBank) {
                    return NewAssetPanel.isGameObjectBankNameValid(editorSession, newName);
                } else {
                    /* Check name */
                    boolean validLevelName = editorSession.getCurrentLevel().isValidName(newName);
                    return validLevelName && !gameObject.getName2().equals(newName);
                }
            }

            @Override
            public final void rename(String newName) {
                /* Rename asset */
                editorSession.getHistory().renameGameObject(changeHistory, gameObject, newName);
            }
        });

        // Opens the game-object chooser. Picking a node makes it the prototype, and clearing
        // assigns null.
        this.extendSelectLabel.addActionListener(event -> {
            this.assetSelector.chooseGameObject(new ValidCallback() {

                private void pick(SceneNode object) {
                    this.assign(object);
                }

                @Override
                public final void onClear() {
                    this.assign(null);
                }

                private void assign(SceneNode object) {
                    // The comparison is by reference. Re-picking the current prototype, or
                    // clearing when there is none, records no history step.
                    if (GameObjectEditor.this.gameObject.getPrototype() == object) {
                        /* Already assigned*/
                        return;
                    }

                    beforeChange();

                    /* Assign prototype */
                    editorSession.getHistory().reparentGameObject(gameObject, object);

                    afterChange();
                }

                @Override
                public final void onValid(Object object) {
                    this.pick((SceneNode) object);
                }
            });
        });

        // Forwards transform edits into the editor's change protocol. While running, the history
        // step is still opened but the edit is not written back to the node.
        this.transformField.addChangeEventListener(new ChangeListener2() {
            @Override
            public final void beforeChange() {
                GameObjectEditor.this.beforeChange();
            }

            @Override
            public final void afterChange() {
                /* Do nothing when running */
                if (GameObjectEditor.this.isRunning()) {
                    return;
                }

                // Writes the edited transform to the node, then updates the font and revert menu,
                // because the node may no longer match its prototype. Only bank nodes go on to
                // afterChange.
                gameObject.setLocalTransform(transformField.getTransform());
                refreshFontAndMenu();

                if (inBank) {
                    GameObjectEditor.this.afterChange();
                }
            }
        });

        this.addLabel.addActionListener(event -> {
            // Enabled states are recomputed just before showing, so the menu matches the node's
            // current components. The cast relies on refreshComponentMenu having installed a
            // ComponentPopup.
            ComponentPopup popup = (ComponentPopup) this.addLabel.getMenuPopup();
            popup.refreshEnabled();
            popup.showPopup(this.overlayHost.getUi(), new Point(0, 0));
        });

        // Installs the first popup here so the add label works before any project-state event
        // arrives.
        this.refreshComponentMenu();

        // Disables itself until the next level-node edit calls afterChange, then asks the current
        // level to reset the node's entry.
        syncLabel.addActionListener(event -> {
            /* Disable sync again */
            syncLabel.setEnabled(false);

            /* Reset object in node entry */
            getEditorLevel().resetNode(gameObject, false);
        });

        // Clearing the field defeats the identity check in setGameObject, so a node assigned
        // before widget initialization is fully applied to the new widgets.
        SceneNode gameObject = this.gameObject;
        this.gameObject = null;
        this.setGameObject(gameObject);

    }


    /* ----------------------------------------------------------- */
    /* Refresh widget */
    /* ----------------------------------------------------------- */

    private void refreshName() {
        this.nameWidget.initName();
    }


    /**
     * Extending is allowed only for level nodes whose prototype (if any) has no parent node. The
     * revert menu depends only on a prototype existing. For example, a bank node with a prototype
     * gets disabled extend fields but an enabled revert menu.
     */
    private void refreshExtendFields() {
        /* Set prototype name */
        SceneNode prototype = this.gameObject != null ? this.gameObject.getPrototype() : null;

        /* Check can extend */
        boolean canExtend = true;

        if (this.inBank) {
            canExtend = false;
        }

        if (prototype != null && prototype.getParentNode() != null) {
            canExtend = false;
        }

        /* Extend field */
        this.extendField.setText(prototype != null ? prototype.getName4() : null);
        this.extendField.setEnabled(canExtend);
        this.extendLabel.setEnabled(canExtend);
        this.extendSelectLabel.setEnabled(canExtend);
        this.extendRevertMenu.setEnabled(prototype != null);
    }


    /**
     * Refresh {@link TransformField} and menu
     */
    private void refreshTransform() {

        // The field's own Transform is overwritten in place: from the runtime object while
        // running, from the recorded local transform otherwise, and reset to identity when no node
        // is selected. onExternalSet then tells the field to show the new values.
        Transform transform = this.transformField.getTransform();
        boolean hasGameObject = this.gameObject != null;
        if (hasGameObject) {
            if (this.isRunning()) {
                /* Get runtime position */
                GameObject gameObjectRT = this.gameObject.getGameObject();
                gameObjectRT.getTransform(transform);
            } else {
                /* Get recorded position */
                this.gameObject.copyLocalTransform(transform);
            }

        } else {
            /* Reset transform */
            transform.setIdentity();
        }

        this.transformField.setEnabled(hasGameObject);
        this.transformField.onExternalSet();
        refreshFontAndMenu();
    }

    /**
     * The && binds before the ||. A node without a prototype always uses the "default" font, and
     * so does an empty selection, because its prototype is null. A node with a prototype uses
     * "defaultI" unless its transform is the default.
     */
    private void refreshFontAndMenu() {
        boolean hasGameObject = this.gameObject != null;
        SceneNode prototype = hasGameObject ? this.gameObject.getPrototype() : null;
        boolean isDefaultTransform = hasGameObject && this.gameObject.hasDefaultTransform() || prototype == null;
        this.transformField.setFontName(isDefaultTransform ? "default" : "defaultI");
        // The transform revert menu is enabled only when a node is selected and that node has a
        // prototype to revert to.
        this.transformMenu.setEnabled(hasGameObject ? this.gameObject.getPrototype() != null : false);
    }

    private void refreshComponentMenu() {
        // A new popup is built each time, so plugin component types are read again whenever the
        // component state changes.
        this.addLabel.setMenuPopup(new ComponentPopup());
    }

    /**
     * Uses the same rule as setGameObject: the hint shows only when the transform has scale and a
     * CollisionShapeComponent descriptor exists.
     */
    private void refreshScaleInfo() {
        boolean hasScale = false;
        if (this.gameObject != null) {
            Transform transform = this.transformField.getTransform();
            hasScale = transform != null && transform.hasScale() && this.gameObject.findDescriptorByType(CollisionShapeComponent.class) != null;
        }
        this.scaleInfoLabel.setVisible(hasScale);
    }


    /**
     * Shows the node's resolved active state, or unchecked when nothing is selected.
     */
    private void refreshActiveCheck() {
        boolean hasNode = this.gameObject != null;
        if (hasNode) {
            this.activeCheck.setSelected(this.gameObject.isActive());
        } else {
            this.activeCheck.setSelected(false);
        }
    }


    /* ----------------------------------------------------------- */
    /* Components */
    /* ----------------------------------------------------------- */

    private void rebuildComponents() {

        /* Destroy old components */
        for (int i = 0; i < this.componentsPanel.getNumWidgets(); i++) {
            PanelToogle toogle = (PanelToogle) this.componentsPanel.getWidget(i);
            ComponentPanel componentPanel = (ComponentPanel) toogle.getContent();
            this.editorSession.destroyLater(componentPanel);
        }

        /* Remove old widgets */
        this.componentsPanel.removeAll();
        this.syncLabel.setEnabled(false);

        SceneNode gameObject = this.gameObject;
        this.addLabel.setEnabled(gameObject != null);

        if (gameObject == null) {
            return;
        }

        // The panel order follows this call order: renderable, animation, collision, rigid body,
        // each constraint, camera, ui, other components, then scripts. Slots for which no
        // descriptor is found are skipped inside createComponentPanel.
        GameObject gameObjectRT = gameObject.getGameObject();

        /* Add components */
        this.addComponentPanel(gameObject, gameObjectRT.renderable);
        this.addComponentPanel(gameObject, gameObjectRT.animation);

        this.addComponentPanel(gameObject, gameObjectRT.collision);
        this.addComponentPanel(gameObject, gameObjectRT.rigidBody);
        for (IConstraintComponent component : gameObjectRT.constraints) {
            this.addComponentPanel(gameObject, component);
        }

        this.addComponentPanel(gameObject, gameObjectRT.camera);

        this.addComponentPanel(gameObject, gameObjectRT.ui);

        for (IComponent component : gameObjectRT.otherComponents) {
            this.addComponentPanel(gameObject, component);
        }

        /* Add script */
        for (ScriptComponent component : gameObjectRT.scripts) {
            this.addComponentPanel(gameObject, component);
        }
    }

    private void addComponentPanel(SceneNode gameObject, IComponent component) {
        // Maps the runtime component back to the descriptor stored on the node, because panels
        // edit descriptors rather than runtime objects.
        ComponentDescriptor componentDescriptior = gameObject.findDescriptorByComponent(component);
        this.createComponentPanel(gameObject, componentDescriptior);
    }

    private ComponentPanel createComponentPanel(SceneNode gameObject, ComponentDescriptor componentField) {

        // A missing descriptor yields no panel. A failure while loading the wrapper widget is
        // shown on the HUD, also yields null, and leaves the list unchanged.
        if (componentField == null) {
            return null;
        }

        ComponentPanel panel = new ComponentPanel(this.editorSession, gameObject, componentField);

        /* Create wrapper panel to add context menu */
        PanelToogle toogle;
        try {
            toogle = WidgetLoader.loadWidgetByClass(this.overlayHost, PanelToogle.class, true);
        } catch (Throwable t) {
            this.overlayHost.getHud().showErrorWithContext((Object) null, t);
            return null;
        }
        toogle.setResizableH(false);
        toogle.setResizableV(false);

        toogle.setContent(panel);
        toogle.setTitle(panel);

        Constraint constraint = toogle.getConstraint();
        constraint.fillWidth = true;
        constraint.fillHeight = true;
        constraint.weightX = 1.0f;
        // Each new toggle gets the negated count of existing widgets, so the first gets 0, the
        // second -1 and the third -2.
        constraint.gridY = -this.componentsPanel.getNumWidgets();

        MenuPopup menuPopup = new MenuPopup();
        toogle.setTitleMenuPopup(menuPopup);

        /* Create property revert */
        if (componentField.hasParent()) {
            {
                Menu menuItem = new Menu();
                menuItem.setTextObject(EditorText.revertToDefault);
                menuItem.addActionListener(event -> GameObjectEditor.this.applyComponentSet(panel, componentField));
                menuPopup.add(menuItem);
            }

            /* Add separator */
            menuPopup.addSeparator();
        }

        {
            Menu menuItem = new Menu();
            menuItem.setTextObject(Strings.delete);
            menuItem.addActionListener(event -> {
                /* Remove component */
                GameObjectEditor.this.removeComponentPanel(gameObject, panel.getComponent());
            });
            menuPopup.add(menuItem);
        }

        this.componentsPanel.add(toogle);
        return panel;
    }

    /**
     * Lets each component panel react to a sandbox change, using the same loop as the
     * LevelSceneGraph case.
     */
    private void updateSandboxComponents() {
        for (int i = 0; i < this.componentsPanel.getNumWidgets(); i++) {
            PanelToogle toogle = (PanelToogle) this.componentsPanel.getWidget(i);
            ComponentPanel componentPanel = (ComponentPanel) toogle.getContent();
            componentPanel.updateOnSandboxChange();
        }
    }


    /* ----------------------------------------------------------- */
    /* Lifecycle */
    /* ----------------------------------------------------------- */

    @Override
    public void destroy(IGLApi gl) {

        /* Destroy all components */
        for (int i = 0; i < componentsPanel.getNumWidgets(); i++) {
            PanelToogle toogle = (PanelToogle) this.componentsPanel.getWidget(i);
            ComponentPanel componentPanel = (ComponentPanel) toogle.getContent();
            componentPanel.destroy(gl);
        }
        componentsPanel.removeAll();
    }


    /* ----------------------------------------------------------- */
    /* Add component */
    /* ----------------------------------------------------------- */

    private void addComponentOfType(SceneNode gameObject, Class<? extends IComponent> componentType) {

        /* Update components */
        this.beforeChange();

        /* Create component */
        ComponentDescriptor componentField = ComponentFieldUtil.createHandle(this.editorSession, gameObject, componentType);
        this.createComponentPanel(gameObject, componentField);

        /* Apply changes to entries */
        if (this.inBank) {
            SceneGraph[] sceneGraphs = this.editorSession.getEntries();
            for (SceneGraph sceneGraph : sceneGraphs) {
                sceneGraph.applyToChildren(gameObject, componentField, true);
            }
        }

        this.afterChange();
    }


    /* ----------------------------------------------------------- */
    /* Remove component */
    /* ----------------------------------------------------------- */

    private void removeComponentPanel(SceneNode gameObject, ComponentDescriptor componentField) {

        /* Update components */
        this.beforeChange();

        /* Remove component */
        ComponentFieldUtil.destroyComponentOf(gameObject, componentField);

        /* Remove from panel */
        PanelToogle toogle = this.findToggle(componentField);
        ComponentPanel componentPanel = (ComponentPanel) toogle.getContent();
        this.componentsPanel.remove(toogle);
        this.editorSession.destroyLater(componentPanel);

        /* Apply changes to entries */
        if (this.inBank) {
            SceneGraph[] sceneGraphs = this.editorSession.getEntries();
            for (SceneGraph sceneGraph : sceneGraphs) {
                sceneGraph.applyToChildren(gameObject, componentField, false);
            }
        }


        this.afterChange();
    }

    /**
     * Matches by descriptor identity. Returns null when no panel holds the descriptor.
     */
    private PanelToogle findToggle(ComponentDescriptor descriptor) {
        for (int i = 0; i < this.componentsPanel.getNumWidgets(); i++) {
            PanelToogle toogle = (PanelToogle) this.componentsPanel.getWidget(i);
            ComponentPanel componentPanel = (ComponentPanel) toogle.getContent();

            if (componentPanel.getComponent() == descriptor) {
                return toogle;
            }
        }
        return null;
    }


    /* ----------------------------------------------------------- */
    /* Menu type for components */
    /* ----------------------------------------------------------- */

    class ComponentPopup extends MenuPopup {

        private final ComponentMenu modelMenu, animationMenu, rigidBodyMenu, cameraMenu, uiMenu;
        private final Menu collisionMenu, constraintMenu;
        private GameObjectEditor owner = GameObjectEditor.this;

        ComponentPopup() {
            /* Model */
            this.modelMenu = new ComponentMenu(ModelComponent.class);
            this.animationMenu = new ComponentMenu(AnimationComponent.class);

            /* Collision */
            this.collisionMenu = new Menu(EditorText.collision);
            {
                ComponentMenu collisionShapeMenu = new ComponentMenu(CollisionShapeComponent.class);
                ComponentMenu characterControllerMenu = new ComponentMenu(CharacterControllerComponent.class);
                this.collisionMenu.add(collisionShapeMenu);
                this.collisionMenu.add(characterControllerMenu);
            }

            /* Rigid Body */
            this.rigidBodyMenu = new ComponentMenu(RigidBodyComponent.class);

            /* Constraint */
            this.constraintMenu = new Menu(EditorText.constraint);
            {
                ComponentMenu dof6ConstraintMenu = new ComponentMenu(Dof6ConstraintComponent.class);
                ComponentMenu hingeConstraintMenu = new ComponentMenu(HingeConstraintComponent.class);
                this.constraintMenu.add(dof6ConstraintMenu);
                this.constraintMenu.add(hingeConstraintMenu);
            }

            /* Camera */
            this.cameraMenu = new ComponentMenu(CameraComponent.class);

            /* Ui */
            this.uiMenu = new ComponentMenu(UiComponent.class);

            /* Script */
            ComponentMenu scriptMenu = new ComponentMenu(ScriptBehaviour.class);

            /* Rendering */
            Menu renderingMenu = new Menu(EditorText.rendering);
            {
                ComponentMenu omniLightMenu = new ComponentMenu(OmniLightComponent.class);
                ComponentMenu defaultMenu = new ComponentMenu(DefaultPipelineComponent.class);
                ComponentMenu deferredMenu = new ComponentMenu(DeferredPipelineComponent.class);
                ComponentMenu shadowMenu = new ComponentMenu(ShadowPipelineComponent.class);
                renderingMenu.add(omniLightMenu);
                renderingMenu.addSeparator();
                renderingMenu.add(defaultMenu);
                renderingMenu.add(deferredMenu);
                renderingMenu.add(shadowMenu);
            }

            /* Physic */
            Menu physicMenu = new Menu(EditorText.physic);
            physicMenu.add(this.collisionMenu);
            physicMenu.add(this.rigidBodyMenu);
            physicMenu.add(this.constraintMenu);


            /* Anchor */
            this.setLocationAnchor(Anchor.TopCenter);
            this.setLocationRef2(addLabel);
            this.setLocationRefAnchor(Anchor.BotCenter);
            this.setAdjustLocationAndAnchor(false);

            /* Add menus */
            this.add(this.modelMenu);
            this.add(this.animationMenu);
            this.add(physicMenu);
            this.add(this.cameraMenu);
            this.add(renderingMenu);
            this.add(this.uiMenu);
            this.add(scriptMenu);

            /* Append plugin components */
            if (editorSession != null) {
                Class<? extends IComponent>[] componentTypes = editorSession.getActiveWorld().getPluginManager().getComponentTypes();
                if (componentTypes.length > 0) {
                    Menu pluginComponents = new Menu(EditorText.plugins);
                    for (Class<? extends IComponent> type : componentTypes) {
                        pluginComponents.add(new ComponentMenu(type));
                    }
                    this.add(pluginComponents);
                }
            }
        }


        /**
         * Requires a selected node; the add label is enabled only when one exists. A rigid body
         * needs an existing collision component and no rigid body. Constraints need the collision
         * component to be a CollisionShapeComponent, so a character controller disables them.
         */
        final void refreshEnabled() {
            GameObject gameObjectRT = this.owner.gameObject.getGameObject();

            this.modelMenu.setEnabled(gameObjectRT.renderable == null);
            this.animationMenu.setEnabled(gameObjectRT.animation == null);
            this.collisionMenu.setEnabled(gameObjectRT.collision == null);
            this.rigidBodyMenu.setEnabled(gameObjectRT.collision != null && gameObjectRT.rigidBody == null);
            this.constraintMenu.setEnabled(gameObjectRT.collision instanceof CollisionShapeComponent);
            this.cameraMenu.setEnabled(gameObjectRT.camera == null);
            this.uiMenu.setEnabled(gameObjectRT.ui == null);
        }
    }

    /**
     * One entry per component class. Its label is the display name derived from the class's simple
     * name.
     */
    class ComponentMenu extends Menu implements ActionListener {

        private final Class<? extends IComponent> componentClass;
        private GameObjectEditor editor;

        ComponentMenu(final Class<? extends IComponent> componentClass) {
            this.editor = GameObjectEditor.this;
            this.componentClass = componentClass;
            this.setText(ComponentDescriptor.toDisplayName(componentClass.getSimpleName()));
            this.addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            this.editor.addComponentOfType(this.editor.gameObject, this.componentClass);
        }
    }
}
